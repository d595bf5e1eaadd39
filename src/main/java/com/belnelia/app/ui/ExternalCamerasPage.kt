/*
 * Shows a scrollable screen for external cameras, with shortcuts to the automatic DJI and GoPro
 * flows, one card per camera guest, and a form that creates a new camera address. A LaunchedEffect
 * keyed on the reload counter fetches the guest list and the OBS camera list. Every successful add
 * bumps that counter, so both lists are fetched again. Switching the live camera posts a name to
 * api/cams and updates current locally without refetching. The QR dialog is driven by the qr pair,
 * which a card's QR button sets and dismissal clears.
 */
package com.belnelia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.objects
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Dış kameraların yönetimi: kurulum, OBS'e ekleme, canlı kameraya geçiş. */
@Composable
fun ExternalCamerasPage(model: AppModel, onDji: () -> Unit, onGoPro: () -> Unit) {
    // Coroutines launched here belong to the composition, so pending posts are cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Holds only the guests whose kind is "camera"; every other guest is filtered out on load.
    var cams by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Names of camera sources known to OBS; a card shows "switch" when its source is listed here
    // and "add" otherwise.
    var obsCams by remember { mutableStateOf<List<String>>(emptyList()) }
    // Null when the server reports an empty current source, which hides the live group and every
    // YAYINDA badge.
    var current by remember { mutableStateOf<String?>(null) }
    // Stays "Telefon" until api/cams returns a non-empty cams list, whose first entry replaces it;
    // it is the target of the return-to-phone button.
    val phoneSource = remember { mutableStateOf("Telefon") }
    val newName = remember { mutableStateOf("") }
    // Yeni kameranın markası (segmentli seçim).
    val brand = remember { mutableStateOf("DJI") }
    // QR penceresi: RTMP adresi + sunucudan gelen QR görseli.
    var qr by remember { mutableStateOf<Pair<String, String>?>(null) }
    // True from the create tap until that request finishes, and passed to the button as its
    // loading flag.
    val busy = remember { mutableStateOf(false) }
    // A counter whose only role is to restart the loading effect when incremented.
    val reload = remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current

    // Runs on first composition and again each time reload changes.
    LaunchedEffect(reload.intValue) {
        // A failed request or a non-array response yields an empty list rather than an error.
        cams = (runCatching { (model.getJSON("api/guests") as? JSONArray)?.objects() }.getOrNull() ?: emptyList())
            .filter { it.optString("kind") == "camera" }
        // If this request fails or returns something other than an object, obsCams, current and
        // phoneSource keep their previous values.
        runCatching { model.getJSON("api/cams") as? JSONObject }.getOrNull()?.let { c ->
            val names = c.optJSONArray("cams")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            // An empty cams array leaves the previous phone source in place.
            phoneSource.value = names.firstOrNull() ?: phoneSource.value
            val avail = c.optJSONArray("available")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            // Example: names [Telefon, Kamera: A] and available [Kamera: A, Kamera: B, Ekran] give
            // [Telefon, Kamera: A, Kamera: B]. Available entries are added only if they are new
            // and start with "Kamera: ".
            obsCams = names + avail.filter { !names.contains(it) && it.startsWith("Kamera: ") }
            // Both a missing and an empty current become null.
            c.optString("current").takeIf { it.isNotEmpty() }.also { current = it }
        }
    }

    // OBS'te canlı kamerayı verilen kaynağa geçirir.
    fun switchTo(name: String) =
        scope.launch {
            // On success, current is set locally so the badge and buttons update at once. On
            // failure, the error message is shown, or "Olmadı" when it has none.
            runCatching { model.post("api/cams", mapOf("name" to name)) }
                .onSuccess {
                    current = name
                    model.show("Kamera: $name")
                }
                .onFailure { model.show(it.message ?: "Olmadı", true) }
        }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Tam otomatik: desteklenen markalarda hiç IP/rota/ayar yok.
        SettingsGroup("Tam otomatik", "Kamera Bluetooth ile bulunur; Wi-Fi ve yayın adresi kendiliğinden ayarlanır.") {
            CamMenuRow("DJI otomatik bağlan", "Osmo Action 3/4/5, Osmo Pocket 3", onDji)
            CamMenuRow("GoPro otomatik bağlan", "Hero 10 ve sonrası", onGoPro)
        }

        Text(
            "Diğer kameralar (Insta360, eski GoPro/DJI…) kendi uygulamasından aşağıdaki RTMP adresine yayın yapar. " +
                "Kamera internete telefonun erişim noktasıyla (hotspot) bağlanabilir.",
            Modifier.padding(horizontal = 6.dp), color = Theme.ink2, style = Type.footnote
        )

        // The return button is hidden when the phone source is already live.
        current?.let { cur -> SettingsGroup("Şu an yayında", null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cur, Modifier.weight(1f), color = Theme.ink, style = Type.headline)
                if (cur != phoneSource.value) SmallButton("Telefona dön") { switchTo(phoneSource.value) }
            }
        } }

        cams.forEach { g ->
            val n = g.optString("name").ifEmpty { "Kamera" }
            // A missing urls object or rtmp key gives an empty address, and that empty string is
            // what gets copied and shown.
            val rtmp = g.optJSONObject("urls")?.optString("rtmp") ?: ""
            val obsName = "Kamera: $n"
            // The feed is looked up by the guest's path. A null state or a missing feed counts as
            // offline.
            val feed = model.state?.feeds?.get(g.optString("path"))
            val online = feed?.online == true

            // The setup hint is chosen from the display name, not from the brand picked at
            // creation.
            SettingsGroup(n, help(n)) {
                // Durum satırı: canlı iken yeşil + kbps, değilse nötr.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Videocam, null, tint = if (online) Theme.green else Theme.ink2)
                    Text(
                        if (online) "Bağlı · ${(feed?.kbps ?: 0.0).toInt()} kbps" else "Bekleniyor (kamera yayın yapmıyor)",
                        Modifier.weight(1f).padding(start = 10.dp),
                        color = if (online) Theme.green else Theme.ink2, style = Type.subhead
                    )
                    // The badge matches by the same "Kamera: " name that switchTo stores in
                    // current.
                    if (current == obsName) Text(
                        "YAYINDA", Modifier.background(Theme.lime, RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 3.dp),
                        color = Color.Black, style = Type.caption2.copy(fontWeight = FontWeight.Black)
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallButton("Adresi kopyala") {
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("RTMP", rtmp))
                        model.show("RTMP adresi kopyalandı")
                    }
                    // Pairs the address with the guest's qr field, which opens the dialog.
                    SmallButton("QR") { qr = rtmp to g.optString("qr") }
                }
                // After an add succeeds, the reload refetches obsCams, so this card flips to the
                // switch button.
                if (obsCams.contains(obsName)) {
                    if (current != obsName) SmallButton("Bu kameraya geç") { switchTo(obsName) }
                } else SmallButton("OBS'e ekle (canlı sahneye)") { scope.launch { syncGuestToObs(model, g, obsName, reload) } }
            }
        }

        SettingsGroup("Yeni kamera", null) {
            // Segmented: kamera markası seçimi.
            Row(
                Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(3.dp),
            ) {
                // The brand defaults to DJI; the chosen label names a camera left blank and is
                // used in the name hint.
                listOf("DJI", "GoPro", "Insta360", "Diğer").forEach { b ->
                    val sel = brand.value == b
                    Box(
                        Modifier.weight(1f).heightIn(min = 36.dp)
                            .background(if (sel) Theme.card else Color.Transparent, RoundedCornerShape(10.dp))
                            .pressable(onClick = { brand.value = b }),
                        contentAlignment = Alignment.Center
                    ) { Text(b, color = Theme.ink, style = Type.subhead.copy(fontWeight = if (brand.value == b) FontWeight.Bold else FontWeight.Medium)) }
                }
            }
            // Input is cut to 40 characters on every edit, so longer pasted text is truncated.
            PlainField(newName.value, { newName.value = it.take(40) }, "Ad (ör. ${brand.value} kask)",
                Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(14.dp))
            PrimaryButton("Kamera adresi oluştur", loading = busy.value) {
                // busy is set before launching so the button shows loading straight away.
                busy.value = true; scope.launch { addCameraSource(newName, brand, model, reload, busy) }
            }
        }
    }

    qr?.let { (rtmp, qrData) ->
        val bmp = remember(qrData) { runCatching { val b = Base64.decode(qrData.substringAfter(","), Base64.DEFAULT); BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull() }
        AlertDialog(
            onDismissRequest = { qr = null },
            confirmButton = { TextButton(onClick = { qr = null }) { Text("Kapat") } },
            title = { Text("Kurulum") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // FilterQuality.None keeps the edges of the scaled QR sharp instead of
                    // blurring them.
                    bmp?.let { Image(it.asImageBitmap(), null, Modifier.size(240.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp), filterQuality = FilterQuality.None) }
                    Text(rtmp, color = Theme.ink2, style = Type.caption)
                }
            },
            containerColor = Theme.card
        )
    }
}

// A menu row (title + subtitle + chevron).
@Composable
private fun CamMenuRow(title: String, detail: String, onClick: () -> Unit) {
    // The whole row is the tap target, and its height is at least 52 dp.
    Row(
        Modifier.fillMaxWidth().pressable(scale = 0.98f, onClick = onClick).heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = Type.headline, color = Theme.ink)
            Text(detail, style = Type.caption, color = Theme.ink2)
        }
        Text("›", style = Type.title3, color = Theme.ink2)
    }
}

/** Kamera adına göre, kameranın kendi uygulamasında RTMP kurulum tarifini döndürür. */
private fun help(n: String): String {
    // Lowercasing makes the match case-insensitive. Checks run in order and the first hit wins, so
    // "DJI GoPro" gets the DJI hint.
    val l = n.lowercase()
    return when {
        "dji" in l -> "DJI Mimo → Canlı yayın → RTMP → adresi yapıştır. Kamera Wi-Fi'ını telefonun erişim noktasına bağla. Öneri: 1080p, 4–6 Mbps."
        "gopro" in l -> "GoPro Quik → kamera → Canlı yayın → RTMP → adresi yapıştır, ağ olarak telefonun erişim noktasını seç. Öneri: 1080p."
        "insta" in l -> "Insta360 → Canlı yayın → RTMP → adresi yapıştır. X serisinde düz görünüm için 'Single lens' / 'Düz' modunu seç."
        else -> "Kameranın uygulamasında RTMP yayın adresi alanına bu adresi gir."
    }
}
