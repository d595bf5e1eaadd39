/*
 * Health Connect page: whether Health Connect can be used here (not supported, ready, provider
 * needs an update), the read-permission request, the toggles of what goes to the panel (each kept
 * through health.set) and today's readings, refreshed on entry, after the permission answer and on
 * "Yenile".
 */
package com.belnelia.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.belnelia.app.model.AppModel
import java.util.Locale

/** Health Connect: izin, panele gidecek veriler ve bugünkü değerler. */
@Composable
fun HealthPage(model: AppModel) {
    // status is compared against 0 (not available on this phone), 1 (usable) and 2 (provider must
    // be updated); any other value falls into the usable text branch.
    val h = model.health
    // Read once when the page first composes and again on every resume, which covers coming back
    // from the store or the permission screen.
    var status by remember { mutableIntStateOf(h.status()) }
    // Sağlayıcı güncellenip geri dönülünce durum yeniden okunur.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { status = h.status() }
    val launch = rememberLaunch()
    // The granted set is not inspected: a refresh runs whatever the user answered, and
    // h.authorized is read on the next draw.
    val permLauncher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        launch { refreshHealth(h) }
    }
    // Keyed on status, so the readings load on entry when already usable and again whenever status
    // changes to 1, for example after an update.
    LaunchedEffect(status) { if (status == 1) refreshHealth(h) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup("Health Connect", "Saatin ya da telefonun kaydettiği adım, kalori, mesafe ve nabız okunur.") {
            Text(
                when (status) {
                    0 -> "Bu telefonda Health Connect yok"
                    2 -> "Health Connect güncellenmeli"
                    else -> if (h.authorized) "Bağlı, okuma izni var" else "Okuma izni verilmedi"
                },
                color = if (status == 1 && h.authorized) Theme.green else Theme.ink, style = Type.headline,
            )
            if (status == 2) SmallButton("Güncelle") {
                // runCatching swallows the failure when no app can open a market: link, so the
                // button then does nothing visible.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the call work even when model.context is not an
                    // Activity.
                    model.context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            // The permission button appears only in the usable state and only while permission is
            // missing; it requests h.permissions through the launcher above.
            if (status == 1 && !h.authorized) SmallButton("İzin ver") { permLauncher.launch(h.permissions) }
            // h.error is shown in every status, under the buttons.
            h.error?.let { Text(it, color = Theme.brb, style = Type.subhead) }
        }

        SettingsGroup("Panele gönder", "Açıkken 30 sn'de bir okunur. Kemer nabzı bu ayardan bağımsız gider.") {
            // Each switch shows the current value from h and passes the new value to h.set under a
            // string key. The key must match the name h stores it under, so a typo would not
            // change the setting.
            SwitchRow("Sağlık verileri", h.enabled) { h.set("enabled", it) }
            SwitchRow("Nabız (saatten)", h.showHr) { h.set("showHr", it) }
            SwitchRow("Adım", h.showSteps) { h.set("showSteps", it) }
            SwitchRow("Kalori", h.showKcal) { h.set("showKcal", it) }
            SwitchRow("Mesafe", h.showDistance) { h.set("showDistance", it) }
        }

        SettingsGroup("Bugün") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null reading shows as an em dash, which is how values not read yet or not
                // available appear.
                Pill(Icons.Filled.DirectionsWalk, h.steps?.toString() ?: "—", "adım", Modifier.weight(1f))
                Pill(Icons.Filled.LocalFireDepartment, h.kcal?.toString() ?: "—", "kcal", Modifier.weight(1f))
                // Locale.US keeps the decimal point whatever the device locale is; 3.456 km shows
                // as "3.5".
                Pill(Icons.Filled.Straighten, h.distanceKm?.let { String.format(Locale.US, "%.1f", it) } ?: "—", "km", Modifier.weight(1f))
                Pill(Icons.Filled.Favorite, h.watchHr?.toString() ?: "—", "nabız", Modifier.weight(1f))
            }
            // A manual refresh works in any status, unlike the automatic one, which needs status
            // 1.
            SmallButton("Yenile") { launch { refreshHealth(h) } }
        }
    }
}
