/*
 * Checks the rules that pairing and streaming rest on. It covers which links the model rejects and
 * with which error toast, how streamTarget reads the panel's target, how StreamPrefs.apply
 * overrides that target, and how fromJson falls back to defaults.
 */
package com.belnelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.StreamPrefs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules pairing and streaming rest on: which links pair, how a stream target is read and overridden. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val model get() = Harness.model

    @Test fun badLinksShowTheirErrorAndDoNotPair() {
        Harness.launch()
        for ((link, text) in listOf(
            "https://example.com/x" to "Bu bir Belnelia QR'ı değil",
            "belnelia://pair?code=123" to "QR eksik: panel adresi ya da kod yok",
            "belnelia://pair?url=ftp://panel&code=123" to "QR eksik: panel adresi ya da kod yok",
            "belnelia://login" to "Giriş tamamlanamadı, tekrar dene",
        )) {
            model.handle(link)
            // The link is the assertion message, so a failure names the link it came from.
            assertEquals(link, text, model.toast?.text)
            assertEquals(true, model.toast?.isError)
        }
        // This link is well formed, so it reaches the panel, which refuses code 000. Only then
        // does a toast starting with "Bağlanılamadı" appear.
        model.handle("belnelia://pair?url=${Harness.panel.url()}&code=000")
        Harness.until(rule) { model.toast?.text?.startsWith("Bağlanılamadı") == true }
        assertFalse(model.isPaired)
    }

    @Test fun streamTargetReadsThePanelAndPrefsOverrideIt() {
        Harness.launchPaired(rule)
        Harness.panel.target(JSONObject().put("resolution", "1280x720").put("fps", 60))
        val t = runBlocking { model.streamTarget("srt") }
        // The panel was given only a resolution and fps, so 1280 and 720 must come from parsing
        // "1280x720", and the target arrives with 6_000_000 bit/s.
        assertEquals(AppModel.StreamTarget(t.url, 60, 6_000_000, 1280, 720), t)
        assertTrue(t.url, t.url.startsWith("srt://127.0.0.1:"))
        // "1080p30" sets 1920×1080 at 30 fps, and 2500 kbps becomes 2_500_000 bit/s.
        val mine = StreamPrefs(quality = "1080p30", bitrateKbps = 2500).apply(t)
        assertEquals(listOf(1920, 1080, 30, 2_500_000), listOf(mine.width, mine.height, mine.fps, mine.bitrate))
        // Default prefs leave the panel's target unchanged.
        assertEquals(t, StreamPrefs().apply(t))
    }

    @Test fun streamPrefsFallBackToDefaults() {
        assertEquals(StreamPrefs(), StreamPrefs.fromJson(null))
        assertEquals(StreamPrefs(), StreamPrefs.fromJson("bozuk"))
        // Each value here (udp, 4k, -5) is unusable, and the whole result equals the defaults.
        assertEquals(StreamPrefs(), StreamPrefs.fromJson("""{"proto":"udp","quality":"4k","bitrateKbps":-5}"""))
        val p = StreamPrefs("rtmp", "720p60", 4000, adaptive = false, landscape = false)
        // toJson followed by fromJson must give back every field unchanged.
        assertEquals(p, StreamPrefs.fromJson(p.toJson()))
    }
}
