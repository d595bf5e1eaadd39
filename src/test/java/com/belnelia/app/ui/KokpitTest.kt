/*
 * Tests the cockpit screen of a paired app against the panel. It covers switching a scene and
 * seeing it selected, chat arriving, being deleted and being sent, and toggling SOS with a long
 * press. Every wait goes through Harness.until, so the main looper keeps running while the test
 * polls. obs() and sos() read the panel's own state rather than the screen, so each effect is
 * checked on the server side.
 */
package com.belnelia.app.ui

import androidx.compose.ui.test.center
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness
import com.belnelia.app.Harness.shown
import com.belnelia.stubs.panel.PanelServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KokpitTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val panel get() = Harness.panel
    private fun obs() = panel.state().getJSONObject("obs")
    private fun sos() = panel.state().getJSONObject("irl").getBoolean("sos")
    /** waitUntil that also runs the main looper, where network replies resume the app's coroutines. */
    private fun until(cond: () -> Boolean) = Harness.until(rule, done = cond)

    @Before fun start() {
        panel.obs(true)
        Harness.launchPaired(rule)
    }

    @Test fun sceneButtonSwitchesAndMarks() {
        until { Harness.model.scenes.low.isNotBlank() }
        // Picks whichever of DÜŞÜK and BRB is not current, so the click always changes the scene.
        // The earlier wait for the model's low scene name ensures the scene list has reached the
        // app.
        val target = if (obs().optString("scene") == "DÜŞÜK") "BRB" else "DÜŞÜK"
        rule.onNode(hasText(target) and isSelectable()).performScrollTo().performClick()
        until { obs().optString("scene") == target }
        // Server state alone is not enough: the target's button must also report itself selected.
        until { rule.onAllNodes(hasText(target) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun chatInAndOut() {
        val id = panel.chat("ayse", "#FF00AA", "selam kokpit", "kick").getString("id")
        until { shown(rule, "selam kokpit") }
        panel.deleteChat(id)
        // A delete on the panel must remove the line from the screen as well.
        until { !shown(rule, "selam kokpit") }
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("merhaba kokpit")
        rule.onNodeWithContentDescription("Gönder").performClick()
        // The stand-in sends a posted message back as a chat event from the channel.
        until { Harness.model.chat.any { it.text == "merhaba kokpit" && it.user == PanelServer.CHANNEL } }
    }

    @Test fun sosHeldTwoSecondsToggles() {
        val was = sos()
        val button = rule.onNodeWithText("SOS", substring = true).performScrollTo()
        button.performTouchInput { down(center) }
        // 2100 ms leaves 100 ms beyond the two seconds the hold needs.
        Thread.sleep(2100) // handleSosPress measures the hold by the wall clock
        button.performTouchInput { up() }
        // Compares with the value read before the press, so the test passes whichever way SOS
        // started.
        until { sos() != was }
    }
}
