package com.belnelia.app.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.BelneliaApp
import com.belnelia.app.MainActivity
import com.belnelia.stubs.panel.PanelServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Harici kameralar: panel stand-in'ine karşı kamera konuğu oluştur, adresini kopyala, QR, OBS'e ekle, geç. */
@RunWith(AndroidJUnit4::class)
class ExternalCamerasTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val panel = PanelServer(0).apply { start(); obs(true) }

    @After fun stop() = panel.stop()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun createAndAddCameraGuest() {
        val model = (rule.activity.application as BelneliaApp).model
        rule.runOnUiThread { model.handle(panel.pairCode().getString("link")) }
        waitFor("Profil")
        rule.onNodeWithText("Profil").performClick()
        tap("Harici kameralar")

        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Kask")
        tap("Kamera adresi oluştur")
        waitFor("OBS'e ekle (canlı sahneye)")

        tap("Adresi kopyala")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("rtmp://127.0.0.1:${panel.rtmpPort()}/live/"))
        tap("QR")
        waitFor("Kurulum")
        rule.onNodeWithText("Kapat").performClick()

        tap("OBS'e ekle (canlı sahneye)")
        waitFor("Bu kameraya geç")
        tap("Bu kameraya geç")
        waitFor("YAYINDA")
    }
}
