/*
 * Heart-rate strap page: the live reading of the remembered strap, a scan for nearby straps (after
 * the Bluetooth permission request when needed) and a tap to connect; "Unut" forgets the strap.
 * The scan stops when the page leaves.
 */
package com.belnelia.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelia.app.model.AppModel

/** Bluetooth nabız kemeri sayfası. */
@Composable
fun HeartRatePage(model: AppModel) {
    // Every value shown here is read from hr on each draw, so the page follows its scan and
    // connection state.
    val hr = model.heart
    // Holds the one message shown under the strap list; a successful scan start clears it.
    var hint by remember { mutableStateOf<String?>(null) }
    // startScan reports whether a scan could start. false shows "Bluetooth kapalı", and true
    // clears any earlier hint.
    val scan = { hint = if (hr.startScan()) null else "Bluetooth kapalı" }
    // The scan runs only if every requested permission was granted. An empty result map also
    // passes, because all on an empty collection is true, and in that case startScan decides.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) scan() else hint = "Bluetooth izni gerekli"
    }
    // Set up once for the page's lifetime; leaving the page stops any scan still running.
    DisposableEffect(Unit) { onDispose { hr.stopScan() } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup("Nabız", "Nabız panele durumla birlikte gider; yayında ekranda görünür.") {
            Row(verticalAlignment = Alignment.Bottom) {
                // A null reading shows as an em dash.
                Text(hr.bpm?.toString() ?: "—", fontSize = 44.sp, fontWeight = FontWeight.Black, color = Theme.ink)
                Text("bpm", Modifier.padding(start = 6.dp, bottom = 8.dp), color = Theme.ink2, style = Type.subhead)
            }
            // The connected name wins; otherwise the remembered strap name is shown as connecting
            // or waiting; otherwise the text says no strap is saved. For example, a remembered
            // "Kemer" that is connecting shows "Kemer: bağlanıyor…".
            Text(
                hr.connectedName ?: hr.remembered?.let { if (hr.connecting) "$it: bağlanıyor…" else "$it bekleniyor" } ?: "Kayıtlı kemer yok",
                color = if (hr.connectedName != null) Theme.green else Theme.ink2, style = Type.subhead,
            )
            // Only shown while a strap is remembered.
            if (hr.remembered != null) SmallButton("Unut", Theme.live) { hr.forget() }
        }

        SettingsGroup("Yakındaki kemerler", "Polar, Garmin, Wahoo gibi standart Bluetooth nabız kemerleri. " +
                "Saatlerde nabız yayınını aç.") {
            // The label follows hr.scanning, so it changes back by itself when the scan ends.
            SmallButton(if (hr.scanning) "Aranıyor…" else "Tara") {
                // With permission already held the scan starts directly. Otherwise the launcher
                // asks for hr.permissions and its callback starts the scan.
                if (hr.hasPermission()) scan() else permLauncher.launch(hr.permissions)
            }
            // A tap anywhere on a device row connects to it; the 48dp minimum height keeps the
            // touch target usable.
            hr.found.forEach { f ->
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).pressable { hr.connect(f) }, verticalAlignment = Alignment.CenterVertically) {
                    Text(f.name, Modifier.weight(1f), color = Theme.ink, style = Type.headline)
                    Text("Bağlan", color = Theme.ink, style = Type.subhead.copy(fontWeight = FontWeight.Bold))
                }
            }
            // The hint comes either from the permission answer or from a failed scan start.
            hint?.let { Text(it, color = Theme.brb, style = Type.subhead) }
        }
    }
}
