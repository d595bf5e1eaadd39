/*
 * Checks the Konum tab against the panel server. A fix fed into LocationService reaches the
 * model's state, the panel and the screen. A permission granted while the app is away starts the
 * service on return. A journey update from the panel shows a turn and speaks it only once. setUp
 * grants fine location and removes the active network before each test. The service tests read
 * start intents from the shadow application's queue of started services.
 */
package com.belnelia.app

import android.Manifest
import android.location.Location
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.model.LocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class LocationTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val model get() = Harness.model

    @Before fun setUp() {
        // Granted in every test; the permission test takes it back again first.
        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // osmdroid sees no network, so it never fetches tiles (the app's loopback calls are OkHttp's).
        shadowOf(Harness.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    @Test fun fixFromServiceIsPostedAndShown() {
        Harness.launchPaired(rule)
        rule.onNodeWithContentDescription("Konum").performClick()
        // Pairing started LocationService (location also when not live is on by default); run it as
        // the system would. The fused provider delivers nothing here, so the fix goes to the
        // service's own callback, as the provider would hand it over.
        val app = shadowOf(Harness.app)
        // nextStartedService removes one queued intent per call. The sequence ends at null, and
        // first throws NoSuchElementException if no LocationService intent is queued.
        val intent = generateSequence { app.nextStartedService }.first { it.component?.className == LocationService::class.java.name }
        // Runs create and startCommand with that intent, so the service sets itself up as it would
        // on a device.
        val service = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()
        // Reads the private "callback" field by reflection. Renaming that field in LocationService
        // breaks this line.
        val callback = LocationService::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply {
            latitude = 41.0082; longitude = 28.9784; speed = 10f; accuracy = 5f
        })))
        // 10 m/s × 3.6 = 36 km/h, so the wait ends once the model's state carries this fix's
        // speed.
        Harness.until(rule) { model.state?.kmh == 36.0 }
        assertEquals(28.9784, Harness.panel.lastLocation().getDouble("lon"), 1e-9)
        rule.onNodeWithText("36 km/s").assertExists()
        rule.onNodeWithText("41.0082, 28.9784").assertExists()
    }

    @Test fun permissionAllowedInSettingsStartsServiceOnReturn() {
        shadowOf(Harness.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val scenario = Harness.launchPaired(rule)
        rule.onNodeWithContentDescription("Konum").performClick()
        rule.onNodeWithText("Konum izni yok").assertExists()
        val app = shadowOf(Harness.app)
        // Empties the queue, so the check below only sees starts that came after the grant. The
        // loop body is empty because nextStartedService itself removes the intent.
        while (app.nextStartedService != null) Unit   // the start at pairing
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Going to STARTED and back to RESUMED replays the resume the activity gets on return.
        scenario.moveToState(Lifecycle.State.STARTED)   // off to the system settings and back
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Konum izni yok").assertDoesNotExist()
        assertTrue(generateSequence { app.nextStartedService }.any { it.component?.className == LocationService::class.java.name })
    }

    @Test fun journeyUpdateSpeaksBandOnce() {
        Harness.launchPaired(rule)
        // model.navVoice is read only for its effect: the next line needs a TextToSpeech instance
        // to exist.
        model.navVoice
        // The speech engine reports ready, as a device's would.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        // journey(m) sends the same journey with only the turn distance changed.
        fun journey(m: Int) = Harness.panel.journey(JSONObject("""{"final": "Kadıköy", "pct": 40, "totalLeftKm": 3.2,
            "stops": [{"name": "Kadıköy", "lat": 40.99, "lon": 29.03, "current": true}],
            "path": [[41.0, 28.97], [40.99, 29.03]], "turn": {"text": "sağa dön", "m": $m}}"""))
        // The final assertion allows only the 200 m update to be spoken, so neither 1500 m nor 150
        // m may produce speech.
        journey(1500)
        rule.onNodeWithContentDescription("Konum").performClick()
        Harness.until(rule) { model.state?.journey != null }
        rule.onNodeWithText("Navigasyon").performClick()
        rule.onNodeWithText("Sağa dönün").assertExists()
        journey(200)
        Harness.until(rule) { tts.spokenTextList.isNotEmpty() }
        journey(150)
        // Waiting for 150 to reach the state ensures the third update was handled before the
        // spoken list is checked.
        Harness.until(rule) { model.state?.journey?.turn?.m == 150.0 }
        assertEquals(listOf("200 metre sonra sağa dönün"), tts.spokenTextList)
        Harness.panel.journey(null)
    }
}
