package com.belnelia.app.model.srtla

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import kotlin.concurrent.thread

/**
 * Yerel döngü adresinde SRT paketlerini dinler; son paketi kimin yolladığını ezberler ve gelen her
 * paketi callback'e verir. Geri gönderimde aynı adrese yollar.
 * Sessiz kaybı azaltmak için geniş OS arabelleği (1 MiB) istenir.
 */
class SrtlaLocalListener(
    private val queue: SrtlaQueue,
) {
    private var peer: SocketAddress? = null
    private var socket: DatagramSocket? = null
    var onPacket: ((ByteArray) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onReady: ((Int) -> Unit)? = null

    fun start() {
        val socket = try {
            // Port 0 lets the OS pick the port, and onReady later reports the port it chose.
            DatagramSocket(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0)).apply {
                receiveBufferSize = 1048576
                sendBufferSize = 1048576
            }
        } catch (e: Exception) {
            SrtlaLog.info("srtla: local: Failed to create listener with error $e")
            queue.async { onError?.invoke("yerel dinleyici: ${e.message}") }
            return
        }
        this.socket = socket
        // Engelleyen alım kendi iş parçacığında yürür.
        thread(isDaemon = true, name = "srtla-local") {
            val buf = ByteArray(2048)
            val dp = DatagramPacket(buf, buf.size)
            while (true) {
                try {
                    // receive shrinks dp.length to the size of the last datagram, so it is reset
                    // to the full 2048 bytes before each call.
                    dp.length = buf.size
                    socket.receive(dp)
                } catch (e: IOException) {
                    // stop closes the socket to end this loop, so an exception on a closed socket
                    // is an expected exit and no error is reported.
                    if (!socket.isClosed) {
                        SrtlaLog.info("srtla: local: Receive error $e")
                        queue.async { if (this.socket === socket) onError?.invoke("yerel dinleyici: ${e.message}") }
                    }
                    return@thread
                }
                if (dp.length == 0) continue
                // buf is reused by the next receive, so a copy is taken before the bytes are
                // handed to another thread.
                val bytes = buf.copyOf(dp.length)
                val from = dp.socketAddress
                queue.async {
                    if (this.socket !== socket) return@async
                    if (from != peer) peer = from
                    onPacket?.invoke(bytes)
                }
            }
        }
        queue.async { if (this.socket === socket) onReady?.invoke(socket.localPort) }
    }

    fun stop() {
        socket?.close() // the thread exits on exception
        socket = null
        peer = null
    }

    fun sendPacket(packet: ByteArray) {
        val socket = this.socket ?: return
        val peer = this.peer ?: return
        try {
            socket.send(DatagramPacket(packet, packet.size, peer))
        } catch (_: IOException) { }
    }
}
