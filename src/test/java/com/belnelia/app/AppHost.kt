package com.belnelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (MainActivity under Robolectric) against the panel stand-in, not a test:
 * `mvn -B test -Dtest=AppHost [-Dlink=belnelia://...] [-Dpair=true] [-Dseconds=5] [-Dpng=target/screen.png]`.
 * -Dpair=true pairs through a fresh pair link of the stand-in; -Dlink hands any belnelia:// link to the app.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val scenario = Harness.launch()
        println("panel stand-in: ${Harness.panel.url()}")
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
            ?: if (System.getProperty("pair") == "true") Harness.panel.pairCode().getString("link") else null
        link?.let { l -> scenario.onActivity { Harness.model.handle(l) } }
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("seconds")?.toLongOrNull() ?: 5)
        Harness.until(rule, 60_000) { System.currentTimeMillis() > until }
        rule.waitForIdle()
        println("paired: ${Harness.model.isPaired}, connected: ${Harness.model.connected}, toast: ${Harness.model.toast?.text}")
        val png = File(System.getProperty("png") ?: "target/screen.png")
        Harness.screenshot(scenario, png)
        println("screen: ${png.absolutePath}")
    }
}
