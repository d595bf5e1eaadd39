/*
 * Walks the external-camera page of the profile. It types a name, creates a camera address, copies
 * it, and checks that the clipboard holds an rtmp URL on the panel's RTMP port. It then opens and
 * closes the QR sheet, adds the camera to the live scene and switches to it. waitFor gives each
 * step up to 10 s.
 */
package com.belnelia.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness
import com.belnelia.app.Harness.openProfile
import com.belnelia.app.Harness.shown
import com.belnelia.app.Harness.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Harici kameralar: kamera konuğu oluştur, adresini kopyala, QR, OBS'e ekle, ona geç (panel stand-in'ine karşı). */
@RunWith(AndroidJUnit4::class)
class ExternalCamerasTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(rule, text, false) }

    @Test fun createAndAddCameraGuest() {
        // Set before launch, because the panel refuses the add and switch calls while this flag is
        // off.
        Harness.panel.obs(true)
        Harness.launchPaired(rule)
        openProfile(rule, "Harici kameralar")

        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Kask")
        tap(rule, "Kamera adresi oluştur")
        waitFor("OBS'e ekle (canlı sahneye)")

        tap(rule, "Adresi kopyala")
        val clip = (Harness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("rtmp://127.0.0.1:${Harness.panel.rtmpPort()}/live/"))
        tap(rule, "QR")
        waitFor("Kurulum")
        rule.onNodeWithText("Kapat").performClick()

        tap(rule, "OBS'e ekle (canlı sahneye)")
        waitFor("Bu kameraya geç")
        // Reads the panel's settings directly. The add must have stored Kamera: Kask as the first
        // camera source; the panel prefixes Kamera: because the guest was created as a camera.
        assertEquals("Kamera: Kask", Harness.panel.settings().getJSONObject("cams").getJSONArray("sources").getString(0))
        tap(rule, "Bu kameraya geç")
        waitFor("YAYINDA")
    }
}
