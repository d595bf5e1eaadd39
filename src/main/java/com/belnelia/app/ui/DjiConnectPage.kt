/*
 * Compose screen that scans for nearby DJI cameras over Bluetooth, collects the hotspot name and
 * password plus video settings, and starts a camera stream to an RTMP address fetched for that
 * camera. Scanning starts when the screen enters composition, after a permission request if one is
 * needed, and stops when it leaves. Tapping a found camera saves the settings through save,
 * records it in last, resolves its address and calls dji.start with a DjiConfig. A LaunchedEffect
 * keyed on dji.state adds the camera as an OBS source the first time the state becomes Streaming,
 * and the added flag limits this to once per tap. Seg draws the option rows for resolution, FPS,
 * bitrate and stabilization.
 */
package com.belnelia.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.Store
import com.belnelia.app.model.cams.DjiCamera
import com.belnelia.app.model.cams.DjiConfig
import com.belnelia.app.model.cams.DjiModel
import com.belnelia.app.model.cams.DjiStabilization
import com.belnelia.app.model.cams.addCameraToObs
import com.belnelia.app.model.cams.cameraAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** DJI kamera bağlama sayfası. */
@Composable
fun DjiConnectPage(model: AppModel) {
    val dji = model.dji
    // Only the plain settings live here; the hotspot password is kept in model.store instead.
    val prefs = remember { model.context.getSharedPreferences("belnelia", Context.MODE_PRIVATE) }
    val sec = remember { model.store }
    var ssid by remember { mutableStateOf(prefs.getString("cam.ssid", "") ?: "") }
    // The password is read from the store, and save writes it back there, never to prefs.
    var pass by remember { mutableStateOf(sec.camWifiPass ?: "") }
    var res by remember { mutableIntStateOf(prefs.getInt("dji.res", 1080)) }
    var fps by remember { mutableIntStateOf(prefs.getInt("dji.fps", 30)) }
    var kbps by remember { mutableIntStateOf(prefs.getInt("dji.kbps", 6000)) }
    // Stabilization is held as the enum's name string. It is turned back into the enum only at
    // start, falling back to ROCK_STEADY if the name no longer matches an entry.
    var stab by remember { mutableStateOf(prefs.getString("dji.stab", "ROCK_STEADY") ?: "ROCK_STEADY") }
    var hint by remember { mutableStateOf<String?>(null) }
    var added by remember { mutableStateOf(false) }        // kamera obs'a zaten eklendi mi
    // The camera last tapped. The streaming effect uses it to build the OBS source name.
    var last by remember { mutableStateOf<DjiCamera.Found?>(null) }
    val scope = rememberCoroutineScope()

    // Bluetooth izni; tarama bu ekran açılınca başlar.
    val perms = model.heart.permissions
    // Scanning starts only if every requested permission was granted. If startScan returns false,
    // a hint is shown instead.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val granted = results.values.all { it }
        if (granted) { if (!dji.startScan()) hint = "Bluetooth kapalı" } else hint = "Bluetooth izni gerekli"
    }
    // Keyed on Unit, so this runs once each time the screen enters composition. onDispose stops
    // the scan when the screen leaves.
    DisposableEffect(Unit) {
        if (model.heart.hasPermission()) { if (!dji.startScan()) hint = "Bluetooth kapalı" } else permLauncher.launch(perms)
        onDispose { dji.stopScan() }
    }

    // Kamera akışa girince OBS'e kaynak olarak ekle. Bir kez.
    LaunchedEffect(dji.state) {
        // The effect reruns on every state change, so the added guard is what keeps it to one OBS
        // add per connection attempt. Errors from cameraAddress or addCameraToObs are absorbed by
        // runCatching, and no hint is shown for them.
        if (dji.state is DjiCamera.State.Streaming && !added) {
            added = true
            last?.let { f -> runCatching { val c = model.cameraAddress(f.address, name(f)); model.addCameraToObs(c.id, c.name) } }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Durum
        if (dji.state !is DjiCamera.State.Idle) {
            // This group is shown only when the state is not Idle.
            SettingsGroup("Durum", null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner is shown only while the state reports busy.
                    if (dji.state.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Theme.ink)
                    Text(
                        dji.state.label,
                        Modifier.weight(1f).padding(start = 10.dp),
                        color = when {
                            dji.state is DjiCamera.State.Streaming -> Theme.green
                            // Failed is matched by type, while WifiFailed is compared by equality.
                            dji.state is DjiCamera.State.Failed || dji.state == DjiCamera.State.WifiFailed -> Theme.brb
                            else -> Theme.ink
                        },
                        style = Type.headline,
                    )
                    // Battery text appears only when the camera has reported a level.
                    dji.battery?.let { Text("%$it", color = Theme.ink2, style = Type.caption) }
                }
                // Stop is offered both while streaming and during the busy connection steps, so a
                // connect can be cancelled midway.
                if (dji.state is DjiCamera.State.Streaming || dji.state.busy) {
                    SmallButton("Kamera yayınını durdur", Theme.live) { dji.stop() }
                }
            }
        }

        // Kameranın internete çıktığı erişim noktası
        SettingsGroup(
            "Kamera hangi Wi-Fi'dan çıksın?",
            "Telefonun Ayarlar → Bağlantılar → Mobil Erişim Noktası açık olsun (ya da kameranın " +
            "bağlanabileceği başka bir Wi-Fi). Şifre yalnız bu telefonda, şifreli saklanır.",
        ) {
            PlainField(ssid, { ssid = it }, "Erişim noktası adı",
                Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(14.dp))
            PlainField(pass, { pass = it }, "Erişim noktası şifresi",
                Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(14.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation())
        }

        SettingsGroup("Görüntü", "Kamera ayrı bir yayın olarak doğrudan sunucuya gider " +
                "(OBS'te ayrı kaynak, \"Kamera: …\").") {
            // Each option pairs the stored value with its label. For example, tapping "720p" sets
            // res to 720, and that value goes unchanged into DjiConfig.
            Seg("Çözünürlük", listOf(1080 to "1080p", 720 to "720p", 480 to "480p"), res) { res = it }
            Seg("FPS", listOf(25 to "25", 30 to "30"), fps) { fps = it }
            // Values are kbps, so the "6" chip stores 6000.
            Seg("Bit hızı", listOf(3000 to "3", 4000 to "4", 6000 to "6", 8000 to "8 Mbps"), kbps) { kbps = it }
            // Only the first three stabilization entries are offered. They are matched by name, so
            // a saved name outside these three leaves no chip highlighted.
            Seg("Sabitleme", DjiStabilization.entries.take(3).map { it.name to it.label }, stab) { stab = it }
        }

        SettingsGroup(
            "Yakındaki DJI kameralar",
            "Osmo Action 2–6, Osmo 360, Osmo Pocket 3/4. İlk bağlantıda kamera ekranında " +
            "eşleşmeyi onayla.",
        ) {
            // While the list is empty, a searching spinner stands in for the results.
            if (dji.found.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Theme.ink2)
                    Text("Aranıyor… kamerayı aç, yakına getir", Modifier.padding(start = 10.dp),
                        color = Theme.ink2, style = Type.subhead)
                }
            }
            dji.found.forEach { f ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .pressable(enabled = !dji.state.busy) {
                        // The SSID must have non-blank text, while the password only needs to be
                        // non-empty. The SSID is trimmed later, but the password is sent exactly
                        // as typed.
                        if (ssid.isBlank() || pass.isEmpty()) {
                            hint = "Önce erişim noktasının adını ve şifresini yaz " +
                                "(kamera internete onunla çıkacak)."
                            return@pressable
                        }
                        // Settings are saved before the address lookup, so they persist even if
                        // the start fails.
                        save(prefs, sec, ssid, res, fps, kbps, stab, pass)
                        // Resetting added lets the new session be added to OBS once it reaches
                        // Streaming.
                        hint = null; added = false; last = f
                        scope.launch {
                            // If the address lookup throws, its message becomes the hint and the
                            // coroutine ends without calling start.
                            val cam = runCatching { model.cameraAddress(f.address, name(f)) }
                                .getOrElse { hint = "Panelden kamera adresi alınamadı: ${it.message}"; return@launch }
                            dji.start(
                                DjiConfig(
                                    address = f.address, model = f.model,
                                    ssid = ssid.trim(), password = pass,
                                    rtmpUrl = cam.rtmp,
                                    resolution = res, fps = fps, bitrateKbps = kbps,
                                    stabilization = runCatching { DjiStabilization.valueOf(stab) }.getOrDefault(DjiStabilization.ROCK_STEADY),
                                )
                            )
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The model label, or the advertised name when the model is unknown, is the
                    // title. The raw advertised name is shown underneath.
                    Column(Modifier.weight(1f)) {
                        Text(name(f), color = Theme.ink, style = Type.headline)
                        Text(f.name, color = Theme.ink2, style = Type.caption)
                    }
                    // The label is greyed while busy, to match the disabled tap.
                    Text("Bağlan", color = if (dji.state.busy) Theme.ink2 else Theme.ink,
                        style = Type.subhead.copy(fontWeight = FontWeight.Bold))
                }
            }
            // One shared hint line sits under the camera list for permission, input and lookup
            // errors.
            hint?.let { Text(it, color = Theme.brb, style = Type.subhead) }
        }
    }
}

private fun save(
    prefs: SharedPreferences,
    sec: Store,
    ssid: String, res: Int, fps: Int, kbps: Int, stab: String, pass: String,
) {
    // apply writes asynchronously, and each call overwrites all five keys.
    prefs.edit()
        .putString("cam.ssid", ssid).putInt("dji.res", res).putInt("dji.fps", fps)
        .putInt("dji.kbps", kbps).putString("dji.stab", stab).apply()
    // Assigning to the store property is the only place the password is persisted.
    sec.camWifiPass = pass
}

// Model bilinmiyorsa cihazın yayınladığı ad gösterilir.
private fun name(f: DjiCamera.Found): String =
    if (f.model == DjiModel.UNKNOWN) f.name else f.model.label

/** Yalın seçim düğmeleri; seçili olan kart renginde. */
@Composable
internal fun <T> Seg(title: String, options: List<Pair<T, String>>, value: T, onPick: (T) -> Unit) {
    // Generic over the value type, so the same row serves the int settings and the stabilization
    // name string.
    Text(title, color = Theme.ink2, style = Type.caption)
    Row(
        Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is decided by equality with value. If value matches no option, nothing is
        // highlighted.
        options.forEach { (v, label) ->
            val on = v == value
            // weight(1f) gives every option an equal share of the row width.
            Box(
                Modifier.weight(1f).heightIn(min = 34.dp)
                    .background(if (on) Theme.card else Color.Transparent, RoundedCornerShape(10.dp))
                    .pressable { onPick(v) },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Theme.ink,
                    style = Type.caption.copy(fontWeight = if (on) FontWeight.Bold else FontWeight.Medium))
            }
        }
    }
}
