/*
 * Drives the streaming screen end to end against the panel that Harness pairs with. Each test
 * opens the screen with a chosen protocol and starts a stream. It then polls through until(),
 * which also pumps the main looper, until the engine is live and the panel counts incoming
 * bitrate. end() clears any config override and stops the engine, so a refused target or a failed
 * bridge does not carry over to the next test. The SRTLA test brings networks up by invoking the
 * callbacks the engine registered with the Robolectric connectivity shadow.
 */
package com.belnelia.app

import android.Manifest
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness.shown
import com.belnelia.app.model.StreamEngine
import com.belnelia.app.model.StreamPrefs
import com.belnelia.app.model.srtla.SrtlaType
import com.belnelia.stubs.srtla.SrtlaReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(AndroidJUnit4::class)
class StreamTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val panel get() = Harness.panel
    private val engine get() = Harness.model.engine
    /**
     * Reads feeds.live.kbps from the panel's state. A missing feed counts as 0, so a wait on
     * feedKbps() > 0 holds until the panel has actually measured stream bytes.
     */
    private fun feedKbps() = panel.state().getJSONObject("feeds").optJSONObject("live")?.optInt("kbps") ?: 0
    // Fetching nodes also runs the main looper, where the engine's callbacks land.
    private fun until(ms: Long, ok: () -> Boolean) = rule.waitUntil(ms) { shown(rule, ""); ok() }

    @Before fun start() {
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        Harness.launchPaired(rule)
    }

    private fun open(proto: String = "rtmp") {
        // The prefs are written before the click, so the chosen protocol is already in place when
        // the streaming screen opens.
        Harness.model.store.streamPrefs = StreamPrefs(proto = proto)
        rule.onNodeWithContentDescription("Yayın").performClick()
    }

    @After fun end() { panel.target(null); engine.stop() }

    private fun goLive() {
        open()
        rule.onNodeWithText("Yayına başla").performClick()
        // isLive() alone is not enough here. feedKbps() > 0 also requires the panel to have
        // received the stream's bytes.
        until(15_000) { engine.isLive() && feedKbps() > 0 }
    }

    @Test fun goesLiveOverRtmpAndStops() {
        goLive()
        rule.onNodeWithText("CANLI").assertExists()
        rule.onNodeWithText("Yayını bitir").performClick()
        until(10_000) { engine.phase == StreamEngine.Phase.IDLE && shown(rule, "HAZIR") }
    }

    @Test fun refusedTargetShowsItsFailure() {
        // The override asks for 2160p. The panel keeps its default of 30 fps, so the expected
        // refusal names 2160p30, and closing the dialog must bring the engine back to IDLE.
        panel.target(JSONObject().put("resolution", "3840x2160"))
        open()
        rule.onNodeWithText("Yayına başla").performClick()
        rule.waitUntil(10_000) { shown(rule, "desteklemiyor (2160p30)") }
        rule.onNodeWithText("Kapat").performClick()
        until(5_000) { engine.phase == StreamEngine.Phase.IDLE && !shown(rule, "desteklemiyor") }
    }

    @Test fun goesLiveOverSrtlaBonding() {
        // Each rate the receiver hands to this callback becomes the panel's live feed, so
        // feedKbps() reflects the SRTLA traffic.
        val rx = SrtlaReceiver { panel.reportFeed("live", it) }
        panel.setSrtlaReceiver("127.0.0.1", rx.port)
        open("srtla")
        rule.onNodeWithText("Yayına başla").performClick()
        // The phone's networks come up as the host would report them.
        val cm = shadowOf(Harness.app.getSystemService(ConnectivityManager::class.java))
        // Waits for at least two registered callbacks, then shows networks 1 and 2 to the first
        // two. The next wait needs bytes on exactly two receiver paths and exactly two engine
        // links.
        until(5_000) { cm.networkCallbacks.size >= 2 }
        cm.networkCallbacks.take(2).forEachIndexed { i, cb -> cb.onAvailable(ShadowNetwork.newInstance(i + 1)) }
        until(15_000) { engine.isLive() && rx.bytes.values.count { it > 0 } == 2 && feedKbps() > 0 && engine.links.size == 2 }
        // The receiver turns away a third network mid-stream: the bridge fails, and the failure stays shown.
        rx.refuse = SrtlaType.REG_ERR
        cm.networkCallbacks.drop(2).first().onAvailable(ShadowNetwork.newInstance(3))
        until(10_000) { engine.failMessage != null }
        assertTrue(shown(rule, "Bağlantı (SRTLA): sunucu kaydı reddetti (REG_ERR)") && shown(rule, "HATA", false))
        assertEquals(StreamEngine.Phase.FAILED, engine.phase)
        rx.close()
    }

    @Test fun capLowersTheBitrate() {
        goLive()
        // The rate must first exceed 3000 kbps, so that the later drop to at most 1500 kbps is
        // clearly caused by the cap.
        until(10_000) { (engine.sendKbps ?: 0) > 3000 }
        rule.onNodeWithText("Bit hızı").performScrollTo().performClick()
        rule.onNodeWithText("1").performClick()
        // Choosing 1 on the bitrate control sets the target to 1_000_000 bps. sendKbps must then
        // settle within 1..1500.
        assertEquals(1_000_000, engine.targetBitrate)
        until(10_000) { (engine.sendKbps ?: 0) in 1..1500 }
    }
}
