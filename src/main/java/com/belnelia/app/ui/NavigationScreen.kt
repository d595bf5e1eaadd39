/*
 * The navigation view over the location tab: a map with the route line and stop markers from
 * api/journey/path (fetched again when pathRev changes, fitted once per path) and the phone's own
 * position, the next turn in NavVoice's words, progress, remaining km and arrival, the stops, and
 * the voice controls. While shown, the voice is active and the screen stays on.
 */
package com.belnelia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.NavVoice
import com.belnelia.app.model.objects
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Composable
fun NavigationScreen(model: AppModel, onBack: () -> Unit) {
    val j = model.state?.journey ?: return
    val voice = model.navVoice
    val view = LocalView.current
    DisposableEffect(Unit) {
        voice.active = true
        view.keepScreenOn = true
        NavigationScreenDisposable(voice, view)
    }
    BackHandler(onBack = onBack)
    var route by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(j.pathRev) { route = runCatching { model.getJSON("api/journey/path") as? JSONObject }.getOrNull() ?: route }
    var voiceOn by remember { mutableStateOf(voice.enabled) }
    val holder = remember { NavMapHolder() }
    DisposableEffect(Unit) { NavMapDisposable(holder) }

    SubPage(j.final ?: "Navigasyon", onBack) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(Modifier.height(280.dp).card(padding = 0.dp)) {
                AndroidView({ c -> osmMap(c).also { holder.map = it } }, Modifier.fillMaxSize()) { map ->
                    drawRoute(map, holder, route, j.pathRev)
                    model.location.last?.let { f ->
                        (holder.meMarker ?: dot(map).also { holder.meMarker = it }).position = GeoPoint(f.lat, f.lon)
                    }
                    map.invalidate()
                }
            }
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val t = j.turn
                val m = t?.m ?: t?.km?.times(1000)
                when {
                    j.arrived -> Text("Hedefe ulaştın", style = Type.title3)
                    t?.text != null -> {
                        Text(listOfNotNull(t.arrow, m?.let { NavVoice.distance(it) }).joinToString("  "), color = Theme.ink2, style = Type.headline)
                        Text(NavVoice.phrase(t.text, t.name).replaceFirstChar { it.titlecase(TR) }, style = Type.title3)
                    }
                    else -> Text("Sıradaki dönüş yok", color = Theme.ink2, style = Type.headline)
                }
            }
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                j.pct?.let {
                    LinearProgressIndicator({ (it / 100).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = Theme.ink, trackColor = Theme.bg)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Pill(Icons.Filled.Flag, j.pct?.let { "%${it.toInt()}" } ?: "—", "İlerleme", Modifier.weight(1f))
                    Pill(Icons.Filled.Route, (j.totalLeftKm ?: j.km)?.let { "%.1f km".format(TR, it) } ?: "—", "Kalan", Modifier.weight(1f))
                    Pill(Icons.Filled.Schedule, j.etaFinal?.let { SimpleDateFormat("HH:mm", TR).format(Date(it.toLong())) } ?: j.left ?: "—", "Varış", Modifier.weight(1f))
                }
            }
            if (j.stops.isNotEmpty()) SettingsGroup("Duraklar") {
                j.stops.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(if (s.current) Theme.lime else if (s.done) Theme.green else Theme.ink2, CircleShape))
                        Text(s.name, Modifier.padding(start = 10.dp), color = if (s.done) Theme.ink2 else Theme.ink, style = Type.body)
                    }
                }
            }
            SettingsGroup("Sesli yol tarifi") {
                SwitchRow("Dönüşleri sesli söyle", voiceOn) { voice.enabled = it; voiceOn = it }
                SmallButton("Şimdi söyle") { voice.announceNow(model.state?.journey) }
            }
        }
    }
}

/** Rota çizgisini ve durak işaretlerini günceller; her yeni rotaya bir kez sığdırır. */
private fun drawRoute(map: MapView, h: NavMapHolder, route: JSONObject?, rev: Double?) {
    route ?: return
    val path = route.optJSONArray("path")?.let { a ->
        (0 until a.length()).mapNotNull { i -> a.optJSONArray(i)?.let { GeoPoint(it.optDouble(0), it.optDouble(1)) } }
    }.orEmpty()
    if (path == h.lastPath) return
    h.lastPath = path
    val line = h.line ?: Polyline(map).also { it.outlinePaint.color = Theme.ink.toArgb(); it.outlinePaint.strokeWidth = 10f; map.overlays.add(0, it); h.line = it }
    line.setPoints(path)
    h.stopMarkers.forEach { map.overlays.remove(it) }
    h.stopMarkers = route.optJSONArray("stops")?.objects().orEmpty().map { s ->
        Marker(map).apply {
            position = GeoPoint(s.optDouble("lat"), s.optDouble("lon"))
            title = s.optString("name")
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            map.overlays.add(this)
        }
    }
    val pts = path + h.stopMarkers.map { it.position }
    val fit = rev?.toInt() ?: 0
    if (pts.size < 2 || h.lastFit == fit) return
    h.lastFit = fit
    val box = BoundingBox.fromGeoPoints(pts)
    if (map.isLayoutOccurred) map.zoomToBoundingBox(box, false, 64)
    else map.addOnFirstLayoutListener { _, _, _, _, _ -> map.zoomToBoundingBox(box, false, 64) }
}
