/*
 * Checks which screen the app opens on: the pairing screen when nothing is stored, and the tab bar
 * once a panel address and token are in the Store. The second test pairs directly through
 * PanelClient and writes the Store before launch, so the app starts already paired.
 */
package com.belnelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.model.PanelClient
import com.belnelia.app.model.Store
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsOnPairingScreenWhenNothingIsStored() {
        Harness.launch()
        // No Profil tab means the bottom bar is absent.
        rule.onNodeWithContentDescription("Profil").assertDoesNotExist()
        rule.onNodeWithText("Belnelia", substring = true).assertExists()
    }

    @Test fun startsOnKokpitWithBottomBarWhenPaired() {
        val panel = Harness.panel
        val token = runBlocking { PanelClient.pair(panel.url(), panel.pairCode().getString("code"), emptyMap(), emptyMap()) }.token
        // Written before launch so the app finds them when it starts.
        Store(Harness.app).apply { panelUrl = panel.url(); this.token = token }
        Harness.launch()
        for (tab in listOf("Kokpit", "Yayın", "Konum", "Profil")) rule.onNodeWithContentDescription(tab).assertExists()
        Harness.until(rule) { Harness.model.connected }
    }
}
