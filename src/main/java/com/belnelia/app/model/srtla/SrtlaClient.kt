/*
 * The SRTLA client. One UDP socket per path of the path source, each bound to its network. The
 * group is registered on one path (REG1 with the client's half of the id, REG2 with the full id
 * back), then every path joins it (REG2 -> REG3). Each SRT packet of the local encoder goes out on
 * the registered path with the most free window; the server's packets go back to the local peer.
 * SRTLA ACKs free in-flight packets (and grow a window that is in use), SRT ACKs free everything
 * they cover, SRT NAKs shrink the window of the path that carried the lost packet. A keepalive
 * with a timestamp goes out every second on every registered path; its echo gives the RTT. A path
 * silent for 4 s gets a new socket and registers again. All state lives on one SrtlaQueue; each
 * socket has its own receive thread that posts there.
 */
package com.belnelia.app.model.srtla

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ScheduledFuture
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * SRTLA istemcisi: yerel SRT akışını [SrtlaPathSource] yollarına dağıtır.
 */
class SrtlaClient(
    private val source: SrtlaPathSource,
    private val delegate: SrtlaClientDelegate,
) {
    private companion object {
        const val ID_LEN = 256
        const val WINDOW_MIN = 1_000
        const val WINDOW_DEF = 20_000
        const val WINDOW_MAX = 60_000
        const val WINDOW_INCR = 30
        const val WINDOW_DECR = 100
        const val SILENT_MS = 4_000L
    }

    private val queue = SrtlaQueue("srtla")
    private val local = SrtlaLocalListener(queue)
    private val conns = LinkedHashMap<Any, Conn>()
    private val clientHalf = ByteArray(ID_LEN / 2).also { SecureRandom().nextBytes(it) }
    private var groupId: ByteArray? = null
    private var server: InetSocketAddress? = null
    private var localPort = 0
    private var ready = false
    private var done = false
    private var timers = emptyList<ScheduledFuture<*>?>()
    @Volatile private var totalBytes = 0L

    /** Bir yolun soketi ve durumu. */
    private inner class Conn(val path: SrtlaPath) {
        var socket = open()
        var registered = false
        var window = WINDOW_DEF
        val inFlight = LinkedHashSet<Long>()
        var heard = now()
        var rtt = 0
        var usage = 0L

        fun open(): DatagramSocket = DatagramSocket().also {
            try {
                path.bind(it)
            } catch (e: Exception) {
                it.close()
                throw e
            }
            listen(this, it)
        }

        // Sessiz kalan yol: yeni soket, kayıt baştan.
        fun reset() {
            socket.close()
            socket = open()
            registered = false
            window = WINDOW_DEF
            inFlight.clear()
            heard = now()
            rtt = 0
        }
    }

    fun start(address: InetSocketAddress, timeoutMs: Long) {
        queue.async {
            server = address
            local.onReady = { localPort = it; checkReady() }
            local.onError = { fail(it) }
            local.onPacket = { sendLocal(it) }
            local.start()
            timers = listOf(
                queue.schedule(timeoutMs) { if (!ready) fail("zaman aşımı") },
                queue.periodic(1_000, 1_000) { tick() },
            )
        }
        source.start { paths -> queue.async { setPaths(paths) } }
    }

    fun stop() {
        source.stop()
        queue.sync {
            done = true
            timers.forEach { it?.cancel(false) }
            local.stop()
            conns.values.forEach { it.socket.close() }
            conns.clear()
        }
        queue.shutdown()
    }

    /** (En düşük yol RTT'si ms, onay bekleyen paket sayısı). */
    fun congestion(): Pair<Int, Int> = queue.sync<Pair<Int, Int>?> {
        val rtt = conns.values.filter { it.registered && it.rtt > 0 }.minOfOrNull { it.rtt } ?: 0
        rtt to conns.values.sumOf { it.inFlight.size }
    } ?: (0 to 0)

    fun totalByteCount(): Long = totalBytes

    private fun now() = System.nanoTime() / 1_000_000

    private fun listen(c: Conn, socket: DatagramSocket) = thread(isDaemon = true, name = "srtla-${c.path.id}") {
        val buf = ByteArray(2048)
        val dp = DatagramPacket(buf, buf.size)
        while (true) {
            try {
                dp.length = buf.size
                socket.receive(dp)
            } catch (_: IOException) {
                return@thread
            }
            if (dp.length < 2) continue
            val bytes = buf.copyOf(dp.length)
            queue.async { if (c.socket === socket && !done) fromServer(c, bytes) }
        }
    }

    private fun setPaths(paths: List<SrtlaPath>) {
        if (done) return
        val keys = paths.map { it.key }.toSet()
        for (c in conns.values.filter { it.path.key !in keys }) {
            SrtlaLog.info("srtla: ${c.path.id} kaldırıldı")
            c.socket.close()
            conns.remove(c.path.key)
        }
        for (p in paths) if (p.key !in conns) {
            val c = try {
                Conn(p)
            } catch (e: Exception) {
                SrtlaLog.info("srtla: ${p.id} bağlanamadı: $e")
                continue
            }
            conns[p.key] = c
            SrtlaLog.info("srtla: ${p.id} eklendi")
            val id = groupId
            if (id != null) send(c, reg(SrtlaType.REG2, id))
            else if (conns.size == 1) send(c, reg(SrtlaType.REG1, clientHalf))
        }
    }

    /** Kayıtsız yollar için kaydı yineler: grup yoksa ilk yolda REG1, varsa her yolda REG2. */
    private fun register() {
        val id = groupId
        if (id == null) conns.values.firstOrNull()?.let { send(it, reg(SrtlaType.REG1, clientHalf)) }
        else conns.values.filter { !it.registered }.forEach { send(it, reg(SrtlaType.REG2, id)) }
    }

    private fun reg(type: Int, id: ByteArray) =
        createSrtlaPacket(type, SRT_CONTROL_TYPE_SIZE + ID_LEN).also { id.copyInto(it, SRT_CONTROL_TYPE_SIZE) }

    private fun tick() {
        val t = now()
        for (c in conns.values.toList()) {
            if (t - c.heard > SILENT_MS) {
                SrtlaLog.info("srtla: ${c.path.id} sessiz, yeniden kaydediliyor")
                try {
                    c.reset()
                } catch (e: Exception) {
                    SrtlaLog.info("srtla: ${c.path.id} açılamadı: $e")
                    conns.remove(c.path.key)
                }
            } else if (c.registered) {
                send(c, createSrtlaPacket(SrtlaType.KEEPALIVE, 10).apply { putI64(t, SRT_CONTROL_TYPE_SIZE) })
            }
        }
        register()
        delegate.srtlaStats(this, conns.values.map {
            SrtlaConnectionStatistics(it.path.id, it.path.name, it.usage, it.registered, it.rtt, it.window)
        })
        conns.values.forEach { it.usage = 0 }
    }

    private fun fromServer(c: Conn, p: ByteArray) {
        c.heard = now()
        val type = srtControlPacketType(p)
        if (isSrtDataPacket(p) || !SrtlaType.isSrtla(type)) {
            if (!isSrtDataPacket(p)) when (type) {
                SrtType.ACK -> if (p.size >= 20) {
                    val ackSn = p.u32(16)
                    conns.values.forEach { k -> k.inFlight.removeAll { isSrtSnAcked(it, ackSn) } }
                }
                SrtType.NAK -> processSrtNak(p) { nak(it) }
            }
            local.sendPacket(p)
            return
        }
        when (type) {
            SrtlaType.KEEPALIVE -> if (p.size >= 10) c.rtt = (now() - p.i64(SRT_CONTROL_TYPE_SIZE)).toInt()
            SrtlaType.ACK -> {
                var o = 4
                while (o + 4 <= p.size) {
                    ack(c, p.u32(o))
                    o += 4
                }
            }
            SrtlaType.REG2 -> if (groupId == null && p.size >= SRT_CONTROL_TYPE_SIZE + ID_LEN &&
                p.copyOfRange(SRT_CONTROL_TYPE_SIZE, SRT_CONTROL_TYPE_SIZE + ID_LEN / 2).contentEquals(clientHalf)
            ) {
                groupId = p.copyOfRange(SRT_CONTROL_TYPE_SIZE, SRT_CONTROL_TYPE_SIZE + ID_LEN)
                SrtlaLog.info("srtla: grup kaydedildi")
                register()
            }
            SrtlaType.REG3 -> {
                if (!c.registered) SrtlaLog.info("srtla: ${c.path.id} kayıtlı")
                c.registered = true
                checkReady()
            }
            SrtlaType.REG_ERR -> fail("sunucu kaydı reddetti (REG_ERR)")
            SrtlaType.REG_NGP -> if (!ready) fail("sunucu grubu tanımıyor (REG_NGP)") else {
                // Sunucu grubu unuttu: baştan kaydol.
                SrtlaLog.info("srtla: REG_NGP, grup yeniden kaydediliyor")
                groupId = null
                conns.values.forEach { it.registered = false }
                register()
            }
            SrtlaType.REG_NAK -> if (!ready) fail("sunucu yolu reddetti (REG_NAK)") else {
                SrtlaLog.info("srtla: ${c.path.id} reddedildi (REG_NAK)")
                c.registered = false
            }
        }
    }

    private fun sendLocal(p: ByteArray) {
        val c = conns.values.filter { it.registered }.maxByOrNull { it.window / (it.inFlight.size + 1) } ?: return
        if (isSrtDataPacket(p)) c.inFlight.add(srtSequenceNumber(p))
        if (send(c, p)) {
            c.usage += p.size
            totalBytes += p.size
        }
    }

    private fun ack(c: Conn, sn: Long) {
        val owner = if (sn in c.inFlight) c else conns.values.firstOrNull { sn in it.inFlight } ?: return
        // Pencere yalnızca doluyken büyür.
        if (owner.inFlight.size * 1_000 > owner.window) owner.window = min(owner.window + WINDOW_INCR, WINDOW_MAX)
        owner.inFlight.remove(sn)
    }

    private fun nak(sn: Long) {
        val c = conns.values.firstOrNull { it.inFlight.remove(sn) } ?: return
        c.window = max(c.window - WINDOW_DECR, WINDOW_MIN)
        SrtlaLog.debug { "srtla: ${c.path.id} NAK $sn, pencere ${c.window}" }
    }

    private fun send(c: Conn, p: ByteArray): Boolean = try {
        c.socket.send(DatagramPacket(p, p.size, server))
        true
    } catch (e: IOException) {
        SrtlaLog.debug { "srtla: ${c.path.id} gönderilemedi: $e" }
        false
    }

    private fun checkReady() {
        if (ready || done || localPort == 0 || conns.values.none { it.registered }) return
        ready = true
        delegate.srtlaReady(this, localPort)
    }

    private fun fail(message: String) {
        if (done) return
        SrtlaLog.info("srtla: $message")
        done = true
        delegate.srtlaError(this, message)
    }
}
