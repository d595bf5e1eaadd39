/*
 * The frames DjiCamera writes to and reads from the camera. A frame is 0x55, the frame length
 * (u16), target (u16), id (u16), type (u24), the payload and a 16-bit sum of all bytes before it;
 * numbers are little-endian. ByteWriter builds payloads; packString and packUrl prefix text with
 * its length.
 */
package com.belnelia.app.model.cams

import java.io.ByteArrayOutputStream

/** Kameraya giden ya da kameradan gelen tek ileti. */
class DjiMessage(val target: Int, val id: Int, val type: Int, val payload: ByteArray) {

    fun encode(): ByteArray {
        val w = ByteWriter()
        w.u8(0x55); w.u16(payload.size + 12)
        w.u16(target); w.u16(id); w.u16(type); w.u8(type shr 16)
        w.bytes(payload)
        w.u16(sum(w.get()))
        return w.get()
    }

    companion object {
        /** Çerçeve bozuksa (başlık, uzunluk, sağlama) null. */
        fun parse(b: ByteArray): DjiMessage? {
            if (b.size < 12 || b[0] != 0x55.toByte() || u16(b, 1) != b.size) return null
            if (u16(b, b.size - 2) != sum(b.copyOf(b.size - 2))) return null
            val type = u16(b, 7) or ((b[9].toInt() and 0xFF) shl 16)
            return DjiMessage(u16(b, 3), u16(b, 5), type, b.copyOfRange(10, b.size - 2))
        }
    }
}

/** Küçük uçlu bayt yazıcı. */
class ByteWriter {
    private val out = ByteArrayOutputStream()
    fun u8(v: Int) = out.write(v and 0xFF)
    fun u16(v: Int) { u8(v); u8(v shr 8) }
    fun bytes(b: ByteArray) = out.write(b, 0, b.size)
    fun get(): ByteArray = out.toByteArray()
}

/** Tek baytlık uzunluk + UTF-8 metin (Wi-Fi adı, şifre). */
fun packString(s: String): ByteArray = s.toByteArray().let { ByteWriter().apply { u8(it.size); bytes(it) }.get() }

/** İki baytlık uzunluk + UTF-8 adres (RTMP adresleri 255 baytı aşabilir). */
fun packUrl(url: String): ByteArray = url.toByteArray().let { ByteWriter().apply { u16(it.size); bytes(it) }.get() }

private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

private fun sum(b: ByteArray) = b.sumOf { it.toInt() and 0xFF } and 0xFFFF
