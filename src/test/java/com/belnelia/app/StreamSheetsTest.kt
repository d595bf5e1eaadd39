/*
 * Exercises the stream screen's Balon and Kaynak sheets and the bubble camera against the panel
 * server. Before each test, start turns obs on in the panel, pairs, and grants camera and
 * microphone. The tests check the bubble style being uploaded and pulled back later, the USB
 * camera's waiting, size choice and replugging, switching to a camera source added through the
 * panel's api, and that a camera closed while opening is released.
 */
package com.belnelia.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.model.UsbCameraSource.State
import com.belnelia.app.model.pip.PipCamera
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.util.ReflectionHelpers

/** The stream screen's sources and bubble sheets, opened from its tool column against the panel stand-in. */
@RunWith(AndroidJUnit4::class)
class StreamSheetsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val panel get() = Harness.panel
    private val model get() = Harness.model
    private val engine get() = model.engine
    private lateinit var scenario: androidx.test.core.app.ActivityScenario<MainActivity>
    private fun until(cond: () -> Boolean) = Harness.until(rule, done = cond)
    /**
     * Taps the Yayın tab first, then scrolls to the tool shown by text and clicks it.
     */
    private fun open(tool: String) { rule.onNodeWithContentDescription("Yayın").performClick(); rule.onNodeWithText(tool).performScrollTo().performClick() }

    @Before fun start() { panel.obs(true); scenario = Harness.launchPaired(rule); shadowOf(Harness.app).grantPermissions(CAMERA, RECORD_AUDIO) }

    @Test fun bubbleStylePushAndPull() {
        open("Balon")
        rule.onNodeWithText("Daire").performScrollTo().performClick()
        // The style upload waits 600 ms on the main looper's clock.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); panel.settings().optJSONObject("phoneScene")?.optString("shape") == "circle" }
        // The panel's web page edits the style later; reopening the sheet pulls it.
        val later = System.currentTimeMillis() + 60_000.0
        runBlocking { model.post("api/settings", mapOf("phoneScene" to JSONObject().put("shape", "square").put("size", 0.5).put("updated", later))) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } // back to the cockpit
        open("Balon")
        // Shape, size and timestamp must all match the panel's copy.
        until { engine.pipStyle.shape == "square" && engine.pipStyle.size == 0.5f && engine.pipStyle.updated == later }
    }

    @Test fun usbSourceWaitsThenRunsAtPreferredSize() {
        // The preferred size is stored before the switch, so the camera should open at 1280x720.
        model.store.usbRes = "1280x720"
        scenario.onActivity { engine.attachPreview(SurfaceView(it)) } // Robolectric's SurfaceView never reports a surface
        open("Kaynak")
        rule.onNodeWithText("USB kameraya geç").performScrollTo().performClick()
        until { engine.usb == State.Waiting }
        rule.onNodeWithText("USB kamera bekleniyor", substring = true).assertExists()
        // A UVC camera is plugged in: Camera2 lists it as an external lens.
        val sizes = listOf(1920 to 1080, 1280 to 720, 640 to 480)
        // Three output sizes, listed largest first.
        val cfg = sizes.map { (w, h) -> StreamConfiguration(0x22, w, h, false) }.toTypedArray()
        val map = StreamConfigurationMap(cfg, arrayOf<StreamConfigurationDuration>(), arrayOf<StreamConfigurationDuration>(),
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL)
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        val cameras = shadowOf(Harness.app.getSystemService(CameraManager::class.java))
        cameras.addCamera("usb0", chars)
        // Running carries the size in use and every offered size in map order; the size in use
        // comes from store.usbRes.
        until { engine.usb == State.Running("1280x720", listOf("1920x1080", "1280x720", "640x480")) }
        rule.onNodeWithText("640x480").performClick()
        // Picking a size changes the running source and also saves it to the store.
        until { (engine.usb as? State.Running)?.size == "640x480" && model.store.usbRes == "640x480" }
        // Unplugged, it is waited for; plugged back, it opens again at the chosen size.
        cameras.removeCamera("usb0"); cameras.triggerDisconnect()
        until { engine.usb == State.Waiting && Harness.shown(rule, "USB kamera bekleniyor") }
        cameras.addCamera("usb0", chars)
        // Opens again at 640x480, the saved pick, and not at the earlier 1280x720.
        until { (engine.usb as? State.Running)?.size == "640x480" }
        // Switches back to the phone camera at the end.
        engine.usePhoneCamera()
    }

    @Test fun obsSourceSwitches() {
        // A camera guest added to OBS becomes a "Kamera: " source.
        runBlocking {
            val g = model.post("api/cams", mapOf("add" to "Aksiyon", "brand" to "gopro"))
            model.post("api/guests/${g.getString("id")}/to-obs", mapOf<String, Any>())
        }
        open("Kaynak")
        until { rule.onAllNodesWithText("Kamera: Aksiyon").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Kamera: Aksiyon").performScrollTo().performClick()
        // The panel's api/cams reports the picked source under "current".
        until { runBlocking { (model.getJSON("api/cams") as JSONObject).optString("current") } == "Kamera: Aksiyon" }
    }

    @Test fun bubbleCameraClosedWhileOpeningIsReleased() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(Harness.app.getSystemService(CameraManager::class.java)).addCamera("1", chars)
        val pip = PipCamera(Harness.app) {}
        val tex = SurfaceTexture(0)
        // The bubble is turned off before the camera has reported that it opened (mostly: its thread may win).
        repeat(10) {
            pip.open("1", Surface(tex), tex, Size(640, 480))
            pip.close()
            // lastDevice is the device most recently opened through the shadow camera manager.
            val device = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
            // Each of the 10 rounds waits until that device is closed, covering runs where close
            // comes before the open is reported.
            until { ReflectionHelpers.getField<Boolean>(Shadow.extract(device), "closed") }
        }
    }
}
