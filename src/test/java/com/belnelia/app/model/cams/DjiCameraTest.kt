package com.belnelia.app.model.cams

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.stubs.dji.DjiCameraStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Taramadan yayına ve geri boşa: DJI kamera yerine Bluetooth gölgelerindeki stand-in. */
@RunWith(AndroidJUnit4::class)
class DjiCameraTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val looper = shadowOf(Looper.getMainLooper())
    private val dji = DjiCamera(ctx)
    private val seen = mutableListOf<DjiCamera.State>()

    private fun run() { while (!looper.isIdle) { looper.runOneTask(); if (seen.last() != dji.state) seen += dji.state } }

    @Test fun scanToStreamingAndBackToIdle() {
        val cam = DjiCameraStub(ctx, DjiModel.OSMO_ACTION_4)
        assertTrue(dji.startScan())
        cam.advertise()
        looper.idle()
        val f = dji.found.single()
        assertEquals(DjiModel.OSMO_ACTION_4, f.model)
        dji.stopScan()

        val url = "rtmp://127.0.0.1:1935/live/camera-g1"
        dji.start(DjiConfig(f.address, f.model, "hotspot", "şifre123", url, 1080, 30, 6000, DjiStabilization.ROCK_STEADY))
        seen += dji.state
        run()
        assertEquals(
            listOf(DjiCamera.State.Connecting, DjiCamera.State.Pairing, DjiCamera.State.Preparing, DjiCamera.State.Wifi,
                DjiCamera.State.Configuring, DjiCamera.State.Starting, DjiCamera.State.Streaming), seen)
        assertEquals(listOf("hotspot", "şifre123", url), listOf(cam.ssid, cam.password, cam.rtmpUrl))
        assertEquals(80, dji.battery)

        dji.stop()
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
        assertEquals(null, DjiMessage.parse(frame.copyOf().also { it[10]++ }))
        assertEquals(null, DjiMessage.parse(frame.copyOf(frame.size - 1)))
    }
}
