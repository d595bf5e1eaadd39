/*
 * Big-endian byte helpers and SRT/SRTLA packet checks. The top bit of the first byte separates
 * data from control packets, control packets carry a 15-bit type in their first two bytes, and NAK
 * payloads are expanded into single lost sequence numbers.
 */
package com.belnelia.app.model.srtla

/** SRT denetim paketini belirten tip biti; tip alanı 2 bayttır. */
const val SRT_CONTROL_PACKET_TYPE_BIT: Int = 0x8000

const val SRT_CONTROL_TYPE_SIZE: Int = 2

fun ByteArray.u16(offset: Int = 0): Int =
    ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

/**
 * Returns Long so that a value with bit 31 set stays positive; for example, FF FF FF FF reads as
 * 4294967295.
 */
fun ByteArray.u32(offset: Int = 0): Long =
    (((this[offset].toLong() and 0xFF) shl 24) or
        ((this[offset + 1].toLong() and 0xFF) shl 16) or
        ((this[offset + 2].toLong() and 0xFF) shl 8) or
        (this[offset + 3].toLong() and 0xFF))

fun ByteArray.i64(offset: Int = 0): Long {
    var v = 0L
    for (i in 0 until 8) {
        v = (v shl 8) or (this[offset + i].toLong() and 0xFF)
    }
    return v
}

fun ByteArray.putU16(value: Int, offset: Int = 0) {
    this[offset] = (value ushr 8).toByte()
    this[offset + 1] = value.toByte()
}

fun ByteArray.putI64(value: Long, offset: Int = 0) {
    for (i in 0 until 8) {
        this[offset + i] = (value ushr (56 - i * 8)).toByte()
    }
}

/**
 * Tests only the top bit of the first byte, so packet must not be empty.
 */
fun isSrtDataPacket(packet: ByteArray): Boolean = (packet[0].toInt() and 0x80) == 0

/**
 * Masks off the control bit, leaving the 15-bit type.
 */
fun srtControlPacketType(packet: ByteArray): Int = packet.u16() and 0x7fff

fun srtSequenceNumber(packet: ByteArray): Long = packet.u32()

// SN, ackSn ile onaylanmış mı: ackSn'den küçükse ve 1e8 içindeyse, ya da sarma nedeniyle
// ackSn'den 1e8'den fazla büyükse onaylanmış sayılır.
fun isSrtSnAcked(sn: Long, ackSn: Long): Boolean =
    if (sn < ackSn) ackSn - sn < 100_000_000L else sn - ackSn > 100_000_000L

// 31. bit: aralık başlangıcı.
fun isSrtSnRange(sn: Long): Boolean = (sn and 0x8000_0000L) != 0L

/**
 * SRT NAK paketini işler: 16 baytlık üstbilgiden sonraki her kayıp SN için `onNak` çağrılır.
 * Aralık kayıtları (31. bit kurulu) iki alan kaplar; 100000 ve üzeri genişlikteki aralıklar atlanır.
 */
fun processSrtNak(packet: ByteArray, onNak: (Long) -> Unit) {
    var offset = 16
    // The loop stops once fewer than 4 bytes remain, so a trailing partial field is ignored.
    while (offset <= packet.size - 4) {
        val nakSn = packet.u32(offset)
        offset += 4
        if (isSrtSnRange(nakSn)) {
            // A range start with no end field after it ends parsing.
            if (offset > packet.size - 4) return
            val to = packet.u32(offset)
            offset += 4
            // Clears the range flag; for example, 0x80000005 followed by 7 reports 5, 6 and 7.
            val from = nakSn and 0x7fff_ffffL
            // Geçersiz ya da aşırı geniş aralıklar yok sayılır.
            if (from > to || to - from >= 100_000L) continue
            var sn = from
            while (sn <= to) {
                onNak(sn)
                sn++
            }
        } else {
            // An entry without bit 31 is a single lost number.
            onNak(nakSn)
        }
    }
}

/**
 * Verilen uzunlukta bir SRTLA paketi oluşturur; ilk 2 bayta denetim biti kurulu tip yazılır.
 */
fun createSrtlaPacket(type: Int, length: Int): ByteArray =
    ByteArray(length).apply { putU16(SRT_CONTROL_PACKET_TYPE_BIT or type) }
