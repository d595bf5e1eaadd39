/*
 * The location tab: asks for fine location (checked again on every resume), shows an osmdroid map
 * with the phone's own position (the map follows it until the user drags it), speed and place as
 * the panel reports them, the "also when not live" switch, and opens the navigation view while
 * the panel has a visible journey.
 */
package com.belnelia.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnelia.app.R
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.Fix
import kotlin.math.roundToInt
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@Composable
fun LocationScreen(model: AppModel) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var granted by remember { mutableStateOf(hasLocation(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = hasLocation(ctx)
        // İzinsiz açılan servis kendini durdurmuş olabilir: yeniden başlat.
        if (granted) model.updateLocationRunning()
    }
    // Ayarlardan izin verilip dönülünce yeniden bak.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { val was = granted; granted = hasLocation(ctx); if (granted && !was) model.updateLocationRunning() }
        }
        owner.lifecycle.addObserver(obs)
        LocationObserverDisposable(owner, obs)
    }
    val j = model.state?.journey
    val canNav = j != null && !j.hidden
    var nav by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(canNav) { if (!canNav) nav = false }
    if (nav && canNav) { NavigationScreen(model) { nav = false }; return }

    var always by remember { mutableStateOf(model.sendLocationWhenNotLive) }
    Column(
        Modifier.fillMaxSize().background(Theme.bg).statusBarsPadding().padding(horizontal = 18.dp).padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ScreenHeader("Konum", if (model.isLive) "Yayında" else "Harita")
        if (!granted) Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Konum izni yok", style = Type.headline)
            Text("Konumunun panele gitmesi için izin ver.", color = Theme.ink2, style = Type.subhead)
            PrimaryButton("İzin ver") {
                ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
        Box(Modifier.weight(1f).card(padding = 0.dp)) { OwnMap(model.location.last) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Pill(Icons.Filled.Speed, model.state?.kmh?.let { "${it.roundToInt()} km/s" } ?: "—", "Hız", Modifier.weight(1f))
            Pill(Icons.Filled.Place, model.state?.place ?: "—", "Yer", Modifier.weight(2f))
        }
        if (canNav) PrimaryButton("Navigasyon", icon = Icons.Filled.Navigation) { nav = true }
        Box(Modifier.card()) {
            SwitchRow("Yayın dışında da gönder", always, "Kapalıyken konum yalnız canlı yayında gider.") {
                always = it
                model.setSendLocationWhenNotLive(it)
                model.updateLocationRunning()
            }
        }
    }
}

/** Kendi konumunu map_dot ile gösteren harita; kullanıcı kaydırana kadar konumu izler. */
@Composable
private fun OwnMap(fix: Fix?) {
    val owner = LocalLifecycleOwner.current
    val holder = remember { MapHolder() }
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) holder.map?.onResume()
            if (e == Lifecycle.Event.ON_PAUSE) holder.map?.onPause()
        }
        owner.lifecycle.addObserver(obs)
        OsmMapDisposable(owner, obs, holder)
    }
    AndroidView({ c ->
        osmMap(c).also { m ->
            m.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_MOVE) holder.userMoved = true; false }
            holder.map = m
        }
    }, Modifier.fillMaxSize()) { map ->
        val f = fix ?: return@AndroidView
        val p = GeoPoint(f.lat, f.lon)
        val mk = holder.marker ?: dot(map).also { holder.marker = it; map.controller.setZoom(16.0) }
        mk.position = p
        if (!holder.userMoved) map.controller.setCenter(p)
        map.invalidate()
    }
}

/** osmdroid haritası: OSM döşemeleri, parmakla yakınlaştırma, Türkiye ortada. */
internal fun osmMap(c: Context): MapView {
    Configuration.getInstance().userAgentValue = c.packageName
    return MapView(c).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        controller.setZoom(5.0)
        controller.setCenter(GeoPoint(39.0, 35.0))
    }
}

/** Haritaya eklenmiş, ortası konumda duran map_dot işareti. */
internal fun dot(map: MapView) = Marker(map).apply {
    icon = ContextCompat.getDrawable(map.context, R.drawable.map_dot)
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    setInfoWindow(null)
    map.overlays.add(this)
}

private fun hasLocation(c: Context) =
    ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
