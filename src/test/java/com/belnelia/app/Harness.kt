package com.belnelia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnelia.app.model.AppModel
import com.belnelia.stubs.panel.PanelServer
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Shared test wiring: a fresh panel stand-in for each test's app, the app's own model, pairing through a real link. */
object Harness {
    private var current: Pair<BelneliaApp, PanelServer>? = null
    val panel: PanelServer
        get() = current?.takeIf { it.first === app }?.second
            ?: PanelServer(0).also { current?.second?.stop(); it.start(); current = app to it }
    val app: BelneliaApp get() = ApplicationProvider.getApplicationContext()
    val model: AppModel get() = app.model

    /** Starts the app as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Launches the app and pairs it by a pair link the stand-in issued, as a QR scan would. */
    fun launchPaired(rule: ComposeTestRule): ActivityScenario<MainActivity> {
        val scenario = launch()
        model.handle(panel.pairCode().getString("link"))
        until(rule) { model.connected && model.state != null }
        return scenario
    }

    /** Waits for [done], running the main looper meanwhile (waitUntil alone doesn't). */
    fun until(rule: ComposeTestRule, ms: Long = 10_000, done: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Scrolls to the node showing [text] and clicks it. */
    fun tap(rule: ComposeTestRule, text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Whether any node shows [text]; fetching nodes also runs the main looper. */
    fun shown(rule: ComposeTestRule, text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Opens the Profil tab and, if given, one of its pages. */
    fun openProfile(rule: ComposeTestRule, page: String? = null) {
        rule.onNodeWithText("Profil").performClick()
        page?.let { tap(rule, it) }
    }

    /** Writes what the activity shows to a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(scenario: ActivityScenario<MainActivity>, file: File) {
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
