/*
 * The phone stream tab: a full-screen camera preview with a top bar (back, state, timer, figures),
 * a tool column on the right, the go-live / stop button at the bottom and small sheets that open
 * from the tools. Going live asks the panel for a target, applies the stream settings, bridges an
 * srtla:// address to a local srt:// one and starts the engine. While shown, the screen stays on,
 * the system bars hide, the orientation follows the settings and the stealth tool dims the screen;
 * every effect undoes itself through its Disposable when the screen leaves.
 */
package com.belnelia.app.ui

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.StreamEngine
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Camera and microphone are asked for together. The screen counts as granted only when both are
 * granted.
 */
private val PERMS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/** Telefondan yayın ekranı. */
@Composable
fun StreamScreen(model: AppModel, onExit: () -> Unit) {
    val engine = model.engine
    val context = LocalContext.current
    val view = LocalView.current
    val activity = context as? Activity
    val launch = rememberLaunch()
    val prefs = remember { model.store.streamPrefs }
    val ui = remember { StreamUiPrefs(model.store.prefs) }
    // Starts from the current permission check. camOk mirrors it as a MutableState handed to
    // applyCameraOrientation.
    var granted by remember { mutableStateOf(PERMS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) }
    val camOk = remember { mutableStateOf(granted) }
    val stealth = remember { mutableStateOf(false) }
    // Time of the last touch in elapsedRealtime milliseconds, fed by trackLastTouch on the root
    // box. It drives the five-second auto-hide.
    val lastTouch = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    // Açık sayfa: "ses", "bitrate", "kaynak", "sahne" ya da "balon".
    var sheet by remember { mutableStateOf<String?>(null) }
    // True while the go-live coroutine runs, including the wait for live or stop. It shows the
    // loading state on the start button.
    var busy by remember { mutableStateOf(false) }
    // Ticks once a second. It drives both the live timer and the auto-hide check, and the loop
    // stops when the screen leaves composition.
    val now by produceState(SystemClock.elapsedRealtime()) { while (true) { delay(1000); value = SystemClock.elapsedRealtime() } }

    // The result counts as granted only if every requested permission came back true.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        granted = r.values.all { it }; camOk.value = granted
    }
    // Asks once on entry when either permission is missing.
    LaunchedEffect(Unit) { if (!granted) permLauncher.launch(PERMS) }

    // Ekran açık kalsın.
    DisposableEffect(view) { view.keepScreenOn = true; KeepScreenOnDisposable(view) }
    // Sistem çubukları gizli; uygulamaya dönünce yeniden gizle.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. The bars are hidden now and again on every ON_RESUME, since
    // they can come back while the app is in the background.
    DisposableEffect(owner) {
        // Null without an Activity window. Every step in hide is null-safe, so the effect then
        // does nothing.
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        val hide = {
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            controller?.isAppearanceLightStatusBars = false
        }
        hide()
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) hide() }
        owner.lifecycle.addObserver(observer)
        LifecycleDisposable(owner, observer, controller)
    }
    // Ekran yönü yayın ayarındaki yöne kilitlenir; çıkınca serbest.
    DisposableEffect(prefs.landscape) {
        // Without an Activity the orientation is left alone and a do-nothing disposable is
        // returned.
        val a = activity ?: return@DisposableEffect NoOpDisposable()
        // Re-runs whenever prefs.landscape changes; the previous effect's disposable runs first.
        a.requestedOrientation =
            if (prefs.landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        OrientationRestoreDisposable(a)
    }
    // Re-applied when the orientation setting or camOk changes, so a permission granted later
    // still gets the camera orientation set.
    LaunchedEffect(prefs.landscape, camOk.value) { applyCameraOrientation(engine, prefs.landscape, camOk) }
    // Gizli mod: parlaklık en alta; kapanınca ya da ekrandan çıkınca eski parlaklık.
    val window = activity?.window
    // Read once, on the first composition, so the brightness from before stealth mode is what
    // comes back.
    val oldBrightness = remember { window?.attributes?.screenBrightness }
    DisposableEffect(stealth.value) {
        // The attributes are written back to the window so the change takes effect. -1f is the
        // platform value for no brightness override, used when there was no earlier value.
        window?.let { w -> val lp = w.attributes; lp.screenBrightness = if (stealth.value) 0.01f else oldBrightness ?: -1f; w.attributes = lp }
        BrightnessDisposable(window, stealth, oldBrightness)
    }

    // Without permissions, the start button only asks for them. Otherwise the whole start sequence
    // runs in a coroutine.
    val goLive = {
        if (!granted) permLauncher.launch(PERMS) else launch {
            busy = true
            // Cancellation is rethrown so leaving the screen stops the coroutine. Any other error
            // shows its message, and busy is cleared in every case.
            try {
                // The panel's target for the chosen protocol passes through the stream prefs. The
                // result supplies the address, bitrate, fps and size used below.
                val t = prefs.apply(model.streamTarget(prefs.proto))
                val url = engine.bridgeUrl(t.url)
                engine.start(StreamEngine.Config(url, prefs.landscape, t.bitrate, t.fps, t.width, t.height, prefs.adaptive, srtla = t.url.startsWith("srtla://")))
                waitUntilLiveOrStopped(engine)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { model.show(e.message ?: "Yayın başlatılamadı", true)
            } finally { busy = false }
        }
    }

    // Yayındayken 5 sn dokunulmazsa üst çubuk ve araçlar gizlenir.
    val controls = !engine.isLive() || sheet != null || now - lastTouch.value < 5000
    // Zoom presets are kept only when they fall inside the engine's range. A range of 1 to 4 keeps
    // 1 and 2.
    val zooms = listOf(1f, 2f, 5f).filter { it in engine.zoomMin..engine.zoomMax }
    // Camera ids are read once per screen entry.
    val cams = remember { engine.cameraIds() }
    // Lens appears only with more than two cameras and steps to the next id in order. From index 3
    // of 4 it wraps to 0, and an unknown current id (index -1) goes to 0. Zoom jumps to the first
    // preset above the current zoom plus 0.01, so at 2.0 it goes to 5, and at 5.0 it falls back to
    // zoomMin.
    val tools = listOfNotNull(
        Tool(Icons.Filled.Cameraswitch, "Çevir") { engine.flip() },
        // İkiden fazla kamerası olan telefonda sıradaki lense geç.
        if (cams.size > 2) Tool(Icons.Filled.Camera, "Lens") { engine.openCamera(cams[(cams.indexOf(engine.currentCameraId()) + 1) % cams.size]) } else null,
        Tool(Icons.Filled.FlashlightOn, "Fener", engine.torch) { engine.toggleTorch() },
        Tool(Icons.Filled.ZoomIn, "%.1fx".format(TR, engine.zoom)) { engine.zoomTo(zooms.firstOrNull { it > engine.zoom + 0.01f } ?: engine.zoomMin) },
        Tool(Icons.Filled.MicOff, "Sessiz", engine.micMuted, Theme.live) { engine.mute(!engine.micMuted) },
        Tool(Icons.Filled.GraphicEq, "Ses", sheet == "ses") { sheet = "ses" },
        Tool(Icons.Filled.Speed, "Bit hızı", engine.cap != null) { sheet = "bitrate" },
        Tool(Icons.Filled.VisibilityOff, "Gizli") { stealth.value = true },
        Tool(Icons.Filled.Videocam, "Kaynak", engine.usingUsb) { sheet = "kaynak" },
        Tool(Icons.Filled.Movie, "Sahne") { sheet = "sahne" },
        Tool(Icons.Filled.PictureInPicture, "Balon", engine.pipOn) { sheet = "balon" },
    )

    // Every touch on the screen updates lastTouch, which keeps the controls visible while the user
    // interacts.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { awaitPointerEventScope { trackLastTouch(lastTouch) } }) {
        if (granted) {
            // The SurfaceView is created once. Its holder callback ties the preview surface to the
            // engine.
            AndroidView({ SurfaceView(it).apply { holder.addCallback(CameraPreviewSurfaceCallback(engine, this)) } }, Modifier.fillMaxSize())
            // Dokun: odakla + pozlamayı kilitle; uzun bas: otomatiğe dön.
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                // A tap stores whether lockFocus succeeded, and the top bar shows the lock label
                // from that flag. A long press resets focus and clears the flag.
                detectTapGestures(
                    onTap = { engine.focusLocked = engine.lockFocus(it.x, it.y) },
                    onLongPress = { engine.resetFocus(); engine.focusLocked = false },
                )
            })
        } else Text("Önizleme için kamera ve mikrofon izni gerekli", Modifier.align(Alignment.Center).padding(24.dp), color = Color.White, style = Type.subhead)

        AnimatedVisibility(controls, Modifier.align(Alignment.TopStart), enter = fadeIn(), exit = fadeOut()) {
            TopBar(engine, prefs.proto, now, ui, onExit)
        }
        // Araçlar üst çubukla alttaki düğme arasında; sığmazsa kayar.
        AnimatedVisibility(controls, Modifier.align(Alignment.TopEnd).statusBarsPadding().navigationBarsPadding()
            .padding(top = 64.dp, bottom = 90.dp, end = 12.dp), enter = fadeIn(), exit = fadeOut()) {
            // The tool column's open or closed state is stored in the ui prefs under "tools", so
            // it is kept between visits.
            Column(Modifier.fillMaxHeight().verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) {
                val shown = ui.get("tools")
                Box(Modifier.size(32.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape).pressable { ui.toggle("tools") }, contentAlignment = Alignment.Center) {
                    Icon(if (shown) Icons.Filled.ChevronRight else Icons.Filled.ChevronLeft, "Araçlar", Modifier.size(20.dp), tint = Color.White)
                }
                if (shown) tools.forEach { ToolButton(it) }
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A failure message stays until dismissed with its close button.
            engine.failMessage?.let { msg ->
                Row(Modifier.card(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, Modifier.weight(1f).padding(end = 10.dp), color = Theme.live, style = Type.subhead)
                    SmallButton("Kapat") { engine.dismissFailure() }
                }
            }
            // The stop button shows while connecting as well as live. Otherwise the start button
            // shows, or the permission request when permissions are missing.
            if (engine.phase == StreamEngine.Phase.LIVE || engine.phase == StreamEngine.Phase.CONNECTING)
                PrimaryButton("Yayını bitir", fill = Color.White, textColor = Theme.ink) { engine.stop() }
            else PrimaryButton(if (granted) "Yayına başla" else "İzin ver", fill = Theme.live, loading = busy, onClick = goLive)
        }

        // The scenes sheet is its own modal bottom sheet, so it skips the scrim and card used by
        // the other sheets.
        if (sheet == "sahne") ScenesSheet(model) { sheet = null }
        else if (sheet != null) {
            // A tap on the dim backdrop closes whichever sheet is open.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable { sheet = null })
            // The empty pointerInput makes the card itself take touches, so taps on its blank
            // areas do not reach the backdrop and close it.
            Column(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp).widthIn(max = 520.dp).card()
                    .pointerInput(Unit) {},
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any sheet name not listed here leaves an empty card.
                when (sheet) {
                    "ses" -> AudioSheet(engine)
                    "bitrate" -> BitrateSheet(engine)
                    "kaynak" -> SourcesSheet(model) { sheet = null }
                    "balon" -> PipSheet(model) { sheet = null }
                }
            }
        }

        // Drawn last, so it covers everything. A tap clears stealth, which re-runs the brightness
        // effect and restores the saved brightness.
        if (stealth.value) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { stealth.value = false }, contentAlignment = Alignment.Center) {
                Text("Gizli mod · çıkmak için dokun", color = Color.White.copy(alpha = 0.25f), style = Type.caption)
            }
        }
    }
}

@Composable
private fun TopBar(engine: StreamEngine, proto: String, now: Long, ui: StreamUiPrefs, onExit: () -> Unit) {
    Column(Modifier.statusBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(40.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape).pressable(onClick = onExit), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri", Modifier.size(20.dp), tint = Color.White)
            }
            // Connecting shows a different label when the engine is reconnecting. Failed shares
            // the live colour.
            val (label, color) = when (engine.phase) {
                StreamEngine.Phase.LIVE -> "CANLI" to Theme.live
                StreamEngine.Phase.CONNECTING -> (if (engine.reconnecting) "YENİDEN BAĞLANIYOR" else "BAĞLANIYOR") to Theme.brb
                StreamEngine.Phase.FAILED -> "HATA" to Theme.live
                StreamEngine.Phase.IDLE -> "HAZIR" to Theme.ink2
            }
            Row(
                Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50)).pressable { ui.toggle("stats") }
                    .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PulseDot(color, active = engine.phase == StreamEngine.Phase.LIVE)
                Text(label, Modifier.padding(start = 4.dp), color = Color.White, style = Type.caption.copy(fontWeight = FontWeight.Bold))
                // The timer shows only once startedAt is set, formatted from now minus that value.
                engine.startedAt?.let { Text(clock(now - it), Modifier.padding(start = 8.dp), color = Color.White, style = Type.caption) }
            }
            if (engine.focusLocked) Text("AE/AF KİLİT", color = Theme.lime, style = Type.caption2.copy(fontWeight = FontWeight.Bold))
        }
        // Toggled by tapping the state pill. Null parts and an empty format text are dropped. For
        // example, a cap of 2_500_000 shows as "tavan 2500 kbps".
        if (ui.get("stats")) {
            val parts = listOfNotNull(proto.uppercase(TR), engine.formatText.ifEmpty { null },
                engine.sendKbps?.let { "$it kbps" }, engine.cap?.let { "tavan ${it / 1000} kbps" })
            Text(parts.joinToString(" · "), Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 5.dp),
                color = Color.White, style = Type.caption)
        }
    }
}

@Composable
private fun ToolButton(t: Tool) {
    Column(Modifier.pressable(onClick = t.action), horizontalAlignment = Alignment.CenterHorizontally) {
        // An active tool gets its own fill colour with an ink icon. Otherwise it gets a
        // translucent black circle with the tool's tint.
        Box(Modifier.size(46.dp).background(if (t.on) t.onColor else Color.Black.copy(alpha = 0.45f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(t.icon, null, Modifier.size(22.dp), tint = if (t.on) Theme.ink else t.tint)
        }
        Text(t.label, color = Color.White, style = Type.caption2)
    }
}

/** Mikrofon seçimi, kazanç, susturma ve seviye göstergeleri. */
@Composable
private fun AudioSheet(engine: StreamEngine) {
    // Runs audioSheetMicRefresh each time the sheet opens.
    LaunchedEffect(Unit) { audioSheetMicRefresh(engine) }
    Text("Ses", style = Type.title3)
    // The leading null key stands for automatic microphone choice.
    Seg("Mikrofon", listOf<Pair<String?, String>>(null to "Otomatik") + engine.mics.map { it.key to it.name }, engine.micKey) { engine.selectMic(it) }
    // Gain runs from 0 to 2 and is shown as a percentage, so 1.25 reads "%125".
    Text("Kazanç %${(engine.micGain * 100).roundToInt()}", color = Theme.ink2, style = Type.caption)
    Slider(engine.micGain, { engine.setGain(it) }, valueRange = 0f..2f,
        colors = SliderDefaults.colors(thumbColor = Theme.ink, activeTrackColor = Theme.ink))
    Meter("L", engine.levelL, engine.peakL)
    Meter("R", engine.levelR, engine.peakR)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tepe ${engine.peakDb.roundToInt()} dB", Modifier.weight(1f), color = Theme.ink2, style = Type.caption)
        SmallButton(if (engine.micMuted) "Sesi aç" else "Sustur", if (engine.micMuted) Theme.live else null) { engine.mute(!engine.micMuted) }
    }
}

@Composable
private fun Meter(label: String, level: Float, peak: Float) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(16.dp), color = Theme.ink2, style = Type.caption2)
        Box(Modifier.weight(1f).height(8.dp).background(Theme.bg, RoundedCornerShape(4.dp))) {
            // level and peak are width fractions. Above 0.9 the bar switches to the live colour,
            // and a peak of 0.6 puts the 2 dp marker at 60 % of the track.
            Box(Modifier.fillMaxWidth(level).fillMaxHeight().background(if (level > 0.9f) Theme.live else Theme.green, RoundedCornerShape(4.dp)))
            Box(Modifier.fillMaxWidth(peak).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                Box(Modifier.width(2.dp).fillMaxHeight().background(Theme.ink))
            }
        }
    }
}

/** Bit hızı tavanı, hedef ve SRTLA yolları. */
@Composable
private fun BitrateSheet(engine: StreamEngine) {
    Text("Bit hızı tavanı", style = Type.title3)
    // Cap values are in bits per second, and null means no cap.
    Seg("Tavan", listOf(null to "Yok", 1_000_000 to "1", 2_500_000 to "2,5", 4_000_000 to "4 Mbps"), engine.cap) { engine.applyCap(it) }
    // With no config, adaptive is null and the mode suffix is left out.
    val adaptive = engine.config?.adaptive
    Text("Hedef ${engine.targetBitrate / 1000} kbps · gönderilen ${engine.sendKbps ?: 0} kbps" +
        (if (adaptive == null) "" else if (adaptive) " · uyarlamalı" else " · sabit"), color = Theme.ink2, style = Type.caption)
    if (engine.links.isNotEmpty()) {
        Text("SRTLA yolları", color = Theme.ink2, style = Type.caption)
        engine.links.forEach { l ->
            Row {
                // Links that are not registered are drawn in the dimmer ink.
                Text(l.name, Modifier.weight(1f), color = if (l.registered) Theme.ink else Theme.ink2, style = Type.subhead)
                Text("%${l.sharePercent} · ${l.rttMs} ms", color = Theme.ink2, style = Type.subhead)
            }
        }
    }
}

private fun clock(ms: Long): String {
    // Negative spans are clamped to zero. For example, 3 725 000 ms is 3725 s, which gives
    // "1:02:05", while 65 000 ms gives "01:05".
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}
