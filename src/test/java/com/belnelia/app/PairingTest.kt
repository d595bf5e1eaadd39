/*
 * Checks pairing and the live connection against the panel server. It covers pair and login links
 * opened as view intents, state and chat events reaching the screen, reconnects after dropped
 * streams, and unpairing on revoke. Every wait polls the semantics tree or the model's flags.
 */
package com.belnelia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness.shown
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PairingTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Each read goes through Harness.panel, which gives the same server for as long as the app
     * object stays the same.
     */
    private val panel get() = Harness.panel
    private val model get() = Harness.model

    /** Opens a belnelia:// link as the system would: an intent to MainActivity. */
    private fun open(link: String) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse(link), Harness.app, MainActivity::class.java))

    // Fetching nodes also runs the main looper, where the model's coroutines resume.
    private fun tabs() = rule.onAllNodesWithContentDescription("Kokpit").fetchSemanticsNodes().isNotEmpty()

    @Test fun pairLinkShowsTabsAndConnects() {
        open(panel.pairCode().getString("link"))
        rule.waitUntil(10_000) { tabs() && model.connected }
    }

    @Test fun loginLinkPairsWithTheCloudsPanel() {
        // Pointing cloudUrl at the panel server lets the login code be resolved there.
        model.cloudUrl = panel.url()
        open(panel.loginCode().getString("link"))
        rule.waitUntil(10_000) { tabs() && model.connected }
        assertEquals(panel.url(), model.panelUrl)   // the link carries no address: it came from the cloud
    }

    @Test fun stateAndChatEventsReachTheScreen() {
        Harness.launchPaired(rule)
        panel.kick(true, 4321.0)
        panel.chat("izleyici", "#53FC18", "selam yayıncı", "kick")
        rule.waitUntil(10_000) { shown(rule, "selam yayıncı") && model.state?.viewers == 4321.0 }
    }

    @Test fun droppedStreamReconnectsWithinASecondEachTime() {
        Harness.launchPaired(rule)
        // The wait before a reconnect starts at 1 s again after every good connection.
        repeat(3) {
            // Each round drops the streams, waits for the disconnect, advances the clock 1,100 ms,
            // and then allows 3 s of real time to reconnect. A reconnect wait that grew past 1,100
            // ms would fail the later rounds.
            panel.dropStreams()
            Harness.until(rule) { !model.connected }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
            Harness.until(rule, 3_000) { model.connected }
        }
    }

    @Test fun revokedDeviceUnpairsWithItsMessage() {
        Harness.launchPaired(rule)
        val devices = panel.devices()
        // Revokes the last device in the panel's list, which the test takes to be the phone it
        // just paired.
        panel.revoke(devices.getJSONObject(devices.length() - 1).getString("deviceId"))
        rule.waitUntil(15_000) { shown(rule, "bağlantısını kaldırmış") && !model.isPaired }
    }
}
