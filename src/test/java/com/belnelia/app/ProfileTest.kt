/*
 * Drives the Profil tab and its pages against the panel server: home tiles and logout, clip
 * playing and deleting, session history, the stream title form and a feature switch. Each test
 * seeds the panel where needed, pairs, opens a page through Harness.openProfile and waits on
 * semantics matchers. Saves are checked by reading back from the panel or by reopening the page.
 */
package com.belnelia.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness.openProfile
import com.belnelia.app.Harness.tap
import com.belnelia.app.model.objects
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Profil sekmesi ve sayfaları, panel stand-in'ine karşı. */
@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val panel get() = Harness.panel

    /**
     * Takes any matcher, so tests can combine text with dialog, toggle or text-field conditions.
     */
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(10_000) { shown(m) }

    @Test fun homeTilesAndLogout() {
        Harness.launchPaired(rule)
        panel.follow(2)
        // The expected tile numbers are read from the panel's api/stats?days=7 rather than written
        // into the test.
        val s = runBlocking { Harness.model.getJSON("api/stats?days=7") } as JSONObject
        openProfile(rule)
        waitFor(hasText("${s.getInt("followers")}"))
        // Sums follows over the returned days and expects that sum with a leading plus, e.g. 0, 2
        // and 0 give "+2".
        waitFor(hasText("+${s.getJSONArray("days").objects().sumOf { it.optInt("follows") }}"))
        tap(rule, "Çıkış yap")
        // The first tap opens a confirmation dialog; this click picks the button with the same
        // text inside that dialog.
        rule.onNode(hasText("Çıkış yap") and hasAnyAncestor(isDialog())).performClick()
        waitFor(hasText("Paneldeki QR", substring = true))
        assertFalse(Harness.model.isPaired)
    }

    @Test fun clipShowsPlaysAndIsDeleted() {
        panel.addClip("Köprü manzarası", 12.0)
        Harness.launchPaired(rule)
        openProfile(rule, "Klipler")
        waitFor(hasText("Köprü manzarası"))
        rule.onNodeWithText("Köprü manzarası").performClick()
        rule.onNodeWithText("Kapat").performClick()
        // A long press offers "Sil"; a plain click only plays the clip.
        rule.onNodeWithText("Köprü manzarası").performTouchInput { longClick() }
        rule.onNodeWithText("Sil").performClick()
        rule.waitUntil(10_000) { !shown(hasText("Köprü manzarası")) }
    }

    @Test fun sessionShows() {
        // Turns obs on, then starts and stops the stream, so the panel has one finished session to
        // list.
        panel.obs(true)
        panel.stream(true)
        panel.stream(false)
        Harness.launchPaired(rule)
        openProfile(rule, "Yayın geçmişi")
        waitFor(hasText("zirve"))
    }

    @Test fun kickTitleIsSavedAndReadBack() {
        Harness.launchPaired(rule)
        openProfile(rule, "Kick yayın bilgisi")
        waitFor(hasSetTextAction() and hasText("IRL"))
        // onNode needs exactly one text field that does not show "IRL"; that field gets the new
        // title.
        rule.onNode(hasSetTextAction() and !hasText("IRL")).performTextReplacement("Gece yürüyüşü")
        tap(rule, "Kaydet")
        waitFor(hasText("Kick bilgisi kaydedildi"))
        rule.onNodeWithContentDescription("Geri").performClick()
        tap(rule, "Kick yayın bilgisi")
        // Reopening the page loads the title again, so seeing the new title proves it was saved.
        waitFor(hasSetTextAction() and hasText("Gece yürüyüşü"))
    }

    @Test fun featureSwitchSurvivesReload() {
        Harness.launchPaired(rule)
        openProfile(rule, "Özellikleri aç / kapat")
        // Adding isToggleable picks the switch and not any other node that shows "Eğlence".
        val fun_ = hasText("Eğlence") and isToggleable()
        waitFor(fun_ and isEnabled())
        rule.onNode(fun_).performScrollTo().performClick()
        // optBoolean defaults to true, so a missing key counts as on; the wait ends only once the
        // panel stores false.
        rule.waitUntil(10_000) { !panel.settings().getJSONObject("features").optBoolean("fun", true) }
        rule.onNodeWithContentDescription("Geri").performClick()
        tap(rule, "Özellikleri aç / kapat")
        waitFor(fun_ and isEnabled() and isOff())
    }
}
