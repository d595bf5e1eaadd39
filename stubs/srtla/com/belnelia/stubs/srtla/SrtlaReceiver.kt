/*
 * Stand-in for an SRTLA receiver (the real one is not packaged here), for tests only. A UDP server
 * on 127.0.0.1: registers groups (REG1 -> REG2 with the full id, REG2 -> REG3, REG_NGP for an
 * unknown group), echoes keepalives, takes the SRT data of registered paths and acknowledges it
 * with an SRTLA ACK per 10 packets of a path plus an SRT ACK (next contiguous sequence number)
 * on that path. There is no SRT server behind it. Counts bytes per path (the client's source
 * port) and reports the total rate each second to an optional callback (e.g. the panel stand-in's
 * reportFeed). Tests can refuse registration, lose chosen packets and send an SRT NAK.
 */
package com.belnelia.stubs.srtla

import com.belnelia.app.model.srtla.SrtlaType
import com.belnelia.app.model.srtla.createSrtlaPacket
import com.belnelia.app.model.srtla.isSrtDataPacket
import com.belnelia.app.model.srtla.srtControlPacketType
import com.belnelia.app.model.srtla.srtSequenceNumber
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.thread

class SrtlaReceiver(private val onRate: ((Double) -> Unit)? = null) : Closeable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
    val port: Int = socket.localPort

    /** Non-zero: every REG1/REG2 is answered with this type (SrtlaType.REG_ERR or REG_NAK). */
    @Volatile var refuse = 0

    /** Data packets with these sequence numbers are lost: not counted, not acknowledged. */
    val lose: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** Lost sequence number -> source port of the path that carried it. */
    val lostOn = ConcurrentHashMap<Long, Int>()

    /** Bytes of SRT data per path (client source port). */
    val bytes = ConcurrentHashMap<Int, Long>()

    /** Total rate over the last second, kbps. */
    @Volatile var kbps = 0.0
        private set

    private val groups = HashSet<String>()
    private val members = HashMap<SocketAddress, String>()
    private val unacked = HashMap<SocketAddress, MutableList<Long>>()
    private val got = HashSet<Long>()
    private var next = -1L
    @Volatile private var last: SocketAddress? = null
    private val second = AtomicLong()
    private val timer = fixedRateTimer("srtla-rx-rate", true, 1000, 1000) {
        kbps = second.getAndSet(0) * 8 / 1000.0
        onRate?.invoke(kbps)
    }

    init {
        thread(isDaemon = true, name = "srtla-rx") {
            val buf = ByteArray(2048)
            val dp = DatagramPacket(buf, buf.size)
            while (!socket.isClosed) {
                try {
                    dp.length = buf.size
                    socket.receive(dp)
                    if (dp.length >= 2) handle(buf.copyOf(dp.length), dp.socketAddress)
                } catch (_: Exception) {
                }
            }
        }
    }

    /** Sends an SRT NAK for [sn] on the path heard last. */
    fun nak(sn: Long) {
        val to = last ?: return
        send(ByteArray(20).also { ByteBuffer.wrap(it).putShort(0x8003.toShort()).putInt(16, sn.toInt()) }, to)
    }

    override fun close() {
        timer.cancel()
        socket.close()
    }

    private fun send(p: ByteArray, to: SocketAddress) = socket.send(DatagramPacket(p, p.size, to))

    @Synchronized
    private fun handle(p: ByteArray, from: SocketAddress) {
        val type = srtControlPacketType(p)
        if (!isSrtDataPacket(p) && type in SrtlaType.REG1..SrtlaType.REG2) {
            if (p.size < 258) return
            val reply = when {
                refuse != 0 -> createSrtlaPacket(refuse, 2)
                type == SrtlaType.REG1 -> createSrtlaPacket(SrtlaType.REG2, 258).also {
                    p.copyInto(it, 2, 2, 130)
                    ByteArray(128).also { h -> Random().nextBytes(h) }.copyInto(it, 130)
                    groups += hex(it)
                }
                hex(p) !in groups -> createSrtlaPacket(SrtlaType.REG_NGP, 2)
                else -> createSrtlaPacket(SrtlaType.REG3, 2).also { members[from] = hex(p) }
            }
            send(reply, from)
            return
        }
        if (!isSrtDataPacket(p) && type == SrtlaType.KEEPALIVE) return send(p, from)
        if (from !in members) return
        last = from
        if (!isSrtDataPacket(p)) return
        val sn = srtSequenceNumber(p)
        val port = (from as InetSocketAddress).port
        if (sn in lose) {
            lostOn[sn] = port
            return
        }
        bytes.merge(port, p.size.toLong(), Long::plus)
        second.addAndGet(p.size.toLong())
        got += sn
        if (next < 0) next = sn
        while (got.remove(next)) next++
        val list = unacked.getOrPut(from) { ArrayList() }.apply { add(sn) }
        if (list.size < 10) return
        val ack = ByteBuffer.allocate(4 + 4 * list.size).putShort((0x8000 or SrtlaType.ACK).toShort()).putShort(0)
        list.forEach { ack.putInt(it.toInt()) }
        list.clear()
        send(ack.array(), from)
        send(ByteArray(20).also { ByteBuffer.wrap(it).putShort(0x8002.toShort()).putInt(16, next.toInt()) }, from)
    }

    private fun hex(p: ByteArray) = p.copyOfRange(2, 258).joinToString("") { "%02x".format(it) }
}
