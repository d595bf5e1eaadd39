/*
 * Exercises DjiCamera against DjiCameraStub, which lives in Robolectric's Bluetooth shadows. The
 * first test records every distinct state the camera object passes through while the main looper
 * runs one task at a time. It compares that sequence with the expected handshake order. The second
 * test round-trips a DjiMessage and checks that parse gives null for a damaged or truncated frame.
 * The third uses the paired panel to check that a failed add-to-scene leaves the panel's camera
 * source list as it was and shows no success toast.
 */
package com.belnelia.app.model.cams

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness
import com.belnelia.stubs.dji.DjiCameraStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Taramadan yayına ve geri boşa: DJI kamera yerine Bluetooth gölgelerindeki stand-in. */
@RunWith(AndroidJUnit4::class)
class DjiCameraTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val looper = shadowOf(Looper.getMainLooper())
    private val dji = DjiCamera(ctx)
    private val seen = mutableListOf<DjiCamera.State>()

    /**
     * Runs queued main-looper tasks one at a time and appends dji.state whenever it differs from
     * the last recorded entry, so each change is recorded once. seen.last() throws on an empty
     * list, so the caller must record the first state before calling.
     */
    private fun run() { while (!looper.isIdle) { looper.runOneTask(); if (seen.last() != dji.state) seen += dji.state } }

    @Test fun scanToStreamingAndBackToIdle() {
        val cam = DjiCameraStub(ctx, DjiModel.OSMO_ACTION_4)
        assertTrue(dji.startScan())
        cam.advertise()
        // Drains pending main-looper work before found is read. single() fails if the scan
        // produced no entry or several.
        looper.idle()
        val f = dji.found.single()
        assertEquals(DjiModel.OSMO_ACTION_4, f.model)
        dji.stopScan()

        val url = "rtmp://127.0.0.1:1935/live/camera-g1"
        // The stub records the hotspot name, password and RTMP url from the WIFI and START
        // messages it receives; the assertion below compares them with these values.
        dji.start(DjiConfig(f.address, f.model, "hotspot", "şifre123", url, 1080, 30, 6000, DjiStabilization.ROCK_STEADY))
        seen += dji.state
        run()
        assertEquals(
            listOf(DjiCamera.State.Connecting, DjiCamera.State.Pairing, DjiCamera.State.Preparing, DjiCamera.State.Wifi,
                DjiCamera.State.Configuring, DjiCamera.State.Starting, DjiCamera.State.Streaming), seen)
        assertEquals(listOf("hotspot", "şifre123", url), listOf(cam.ssid, cam.password, cam.rtmpUrl))
        // 80 is the stub's default battery level. It reaches dji.battery through the status frame
        // the stub sends after answering START.
        assertEquals(80, dji.battery)

        dji.stop()
        // stop() switches to Stopping at once. Idle only follows after the looper runs the stub's
        // answer to STOP.
        assertEquals(DjiCamera.State.Stopping, dji.state)
        looper.idle()
        assertEquals(DjiCamera.State.Idle, dji.state)
        assertEquals(DjiCameraStub.STOP, cam.received.last())
    }

    @Test fun messagesRoundTripAndDamagedFramesAreRefused() {
        val frame = DjiMessage(0x0702, 0x1234, 0x0A0B0C, packUrl("rtmp://x")).encode()
        val back = DjiMessage.parse(frame)!!
        assertEquals(listOf(0x0702, 0x1234, 0x0A0B0C), listOf(back.target, back.id, back.type))
        assertEquals(packUrl("rtmp://x").toList(), back.payload.toList())
        // A copy with byte 10 incremented must be refused, and so must the frame with its last
        // byte dropped.
        assertEquals(null, DjiMessage.parse(frame.copyOf().also { it[10]++ }))
        assertEquals(null, DjiMessage.parse(frame.copyOf(frame.size - 1)))
    }

    /** The streaming camera goes into OBS and the panel's source list; a failed step keeps the list and claims nothing. */
    @Test fun addToObsKeepsTheSourceList() {
        Harness.launchPaired(rule)
        val panel = Harness.panel
        val model = Harness.model
        panel.obs(true)
        // Seeds the panel's source list with one entry, so each later check can see whether a
        // failed add left it alone.
        runBlocking { model.post("api/settings", mapOf("cams" to mapOf("sources" to listOf("Kamera: Kask")))) }
        val cam = runBlocking { model.cameraAddress("AA:BB:CC:DD:EE:FF", "Osmo Action 4") }
        fun add() = runCatching { runBlocking { model.addCameraToObs(cam.id, cam.name) } }
        fun sources() = panel.settings().getJSONObject("cams").getJSONArray("sources").toString()

        // With the panel's obs flag off, its scene-gated endpoints answer 409. The add must fail,
        // and no toast containing yayında may appear; a null toast also passes.
        panel.obs(false) // OBS can't take the camera
        assertTrue(add().isFailure)
        assertEquals("[\"Kamera: Kask\"]", sources())
        assertTrue(model.toast?.text?.contains("yayında") != true)

        panel.obs(true)
        // failOnce answers 503 only to the next GET api/settings. The third add therefore runs
        // with nothing reset, succeeds, and appends Kamera: Osmo Action 4 after the seeded entry.
        panel.failOnce("GET api/settings") // the list can't be read
        assertTrue(add().isFailure)
        assertEquals("[\"Kamera: Kask\"]", sources())

        assertTrue(add().isSuccess)
        assertEquals("[\"Kamera: Kask\",\"Kamera: Osmo Action 4\"]", sources())
        assertEquals("Osmo Action 4 yayında — Kaynak → Harici kameralar'dan geçebilirsin", model.toast?.text)
    }
}
