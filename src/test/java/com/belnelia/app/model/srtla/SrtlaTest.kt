package com.belnelia.app.model.srtla

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.belnelia.stubs.srtla.SrtlaReceiver
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class SrtlaTest {
    private val rx = SrtlaReceiver()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val bridge = SrtlaBridge(ctx)
    private val lo = InetAddress.getByName("127.0.0.1")
    private val out = DatagramSocket()

    @After fun close() {
        bridge.stop()
        rx.close()
        out.close()
    }

    /**
     * Only the leading big-endian int is written; the remaining 1328 bytes stay zero.
     */
    private fun send(port: Int, sn: Int) =
        out.send(DatagramPacket(ByteArray(1332).also { ByteBuffer.wrap(it).putInt(sn) }, 1332, lo, port))

    /**
     * Polls every 20 ms and just returns on timeout. Callers that need the condition assert it
     * afterwards.
     */
    private suspend fun until(ms: Long = 5000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) delay(20)
    }

    /** Starts the bridge and brings up two (loopback) networks once it listens for them. */
    private suspend fun CoroutineScope.start() = async(SupervisorJob()) {
        bridge.start("srtla://127.0.0.1:${rx.port}/live?streamid=a", 3000)
    }.also {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        until { cm.networkCallbacks.size >= 2 }
        cm.networkCallbacks.take(2).forEachIndexed { i, cb -> cb.onAvailable(ShadowNetwork.newInstance(i + 1)) }
    }

    @Test fun bridgeSpreadsOverTwoPaths() = runBlocking {
        val url = start().await()
        assertTrue(url, Regex("srt://127\\.0\\.0\\.1:\\d+/live\\?streamid=a").matches(url))
        val port = url.substringAfterLast(':').substringBefore('/').toInt()
        var sn = 0
        // Sends one more packet on every poll, until the receiver has seen two source addresses
        // and both links carry a share.
        until { send(port, sn++); rx.bytes.size == 2 && bridge.links.value.count { it.sharePercent > 0 } == 2 }
        assertEquals(2, rx.bytes.values.count { it > 0 })
        assertEquals(2, bridge.links.value.count { it.registered && it.sharePercent > 0 })
    }

    @Test fun refusedRegistrationFails() = runBlocking {
        rx.refuse = SrtlaType.REG_ERR
        val e = runCatching { start().await() }.exceptionOrNull()
        assertEquals("SRTLA bağlanamadı: sunucu kaydı reddetti (REG_ERR)", e?.message)
    }

    @Volatile private var port = 0
    @Volatile private var stats = emptyList<SrtlaConnectionStatistics>()

    @Test fun nakShrinksCarryingPath() = runBlocking {
        val socks = HashMap<String, DatagramSocket>()
        val paths = object : SrtlaPathSource {
            override fun start(onChange: (List<SrtlaPath>) -> Unit) =
                onChange(listOf("a", "b").map { id -> SrtlaPath(id, id, id, 0) { socks[id] = it } })
            override fun stop() {}
        }
        val client = SrtlaClient(paths, object : SrtlaClientDelegate {
            override fun srtlaReady(client: SrtlaClient, port: Int) { this@SrtlaTest.port = port }
            override fun srtlaError(client: SrtlaClient, message: String) {}
            override fun srtlaStats(client: SrtlaClient, stats: List<SrtlaConnectionStatistics>) { this@SrtlaTest.stats = stats }
        })
        // The receiver drops sequence number 5 and records in lostOn the local port it came from.
        rx.lose += 5L
        client.start(InetSocketAddress(lo, rx.port), 3000)
        until { port != 0 && stats.count { it.registered } == 2 }
        for (sn in 0..9) send(port, sn)
        until { rx.lostOn[5] != null }
        rx.nak(5)
        // Waits until some window falls below 20_000. The path that carried packet 5 must then
        // have the smaller window of the two.
        until { stats.any { it.window < 20_000 } }
        val lost = socks.entries.first { it.value.localPort == rx.lostOn[5] }.key
        val w = stats.associate { it.id to it.window }
        assertTrue("$w", w.getValue(lost) < w.getValue(if (lost == "a") "b" else "a"))
        client.stop()
    }
}
