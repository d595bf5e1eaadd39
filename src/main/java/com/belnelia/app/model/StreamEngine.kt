/*
 * Runs phone-side live streaming over a GenericStream that is built lazily from a Camera2 source
 * and a microphone, and exposes its progress to the UI as Compose state. The lifecycle runs in
 * order: attachPreview starts the preview, start(Config) re-prepares the encoder and opens the
 * connection, and the ConnectChecker callbacks move the phase to LIVE, reconnect, or end in
 * fail(). onNewBitrate feeds a BitrateAdapter, which writes bitrates back into the encoder.
 * Microphone routing, USB camera swapping, the second-camera bubble filter and audio metering all
 * act on the same stream. They also share the main-thread handler, whose pending tasks stop()
 * clears all at once.
 */
package com.belnelia.app.model

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.audio.CustomAudioEffect
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.BitrateAdapter
import com.belnelia.app.model.pip.PipCamera
import com.belnelia.app.model.pip.PipFilter
import com.belnelia.app.model.pip.PipStyle
import com.belnelia.app.model.srtla.SrtlaBridge
import com.belnelia.app.model.srtla.SrtlaLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Telefondan yayını üreten motor: kamera/mikrofon kaynakları, önizleme,
 * yayın ömrü (başla/durdur) ve bitrate uyarlaması.
 */
class StreamEngine(private val context: Context, private val model: AppModel) : ConnectChecker {

    companion object { const val TAG = "StreamEngine" }

    /** Yayın için istenen kurulum; başlat çağrısı yalnızca bunu alır, geri kalanı motorun işi. */
    data class Config(
        val url: String,
        val landscape: Boolean,
        val bitrate: Int,
        val fps: Int,
        val width: Int,
        val height: Int,
        val adaptive: Boolean,
        val srtla: Boolean = false,
    )

    /**
     * Lifecycle: start() sets CONNECTING, onConnectionSuccess sets LIVE, a successful reTry
     * returns to CONNECTING, and fail() sets FAILED. Only dismissFailure or stop() brings FAILED
     * back to IDLE.
     */
    enum class Phase { IDLE, CONNECTING, LIVE, FAILED }

    /**
     * Callbacks arrive on library threads, so every write to Compose state is posted here, along
     * with the delayed camera refresh tasks. stop() removes everything queued on it.
     */
    private val main = Handler(Looper.getMainLooper())

    var phase by mutableStateOf(Phase.IDLE); private set
    /**
     * Set only by fail(); cleared by start() and dismissFailure().
     */
    var failMessage: String? by mutableStateOf(null); private set
    /**
     * elapsedRealtime of the first successful connection. onConnectionSuccess only fills it when
     * it is null, so the clock survives reconnects. stop() and fail() clear it.
     */
    var startedAt: Long? by mutableStateOf(null); private set
    /** Bağlantı düştü, otomatik geri bağlanılıyor. */
    var reconnecting by mutableStateOf(false); private set
    /** Son ölçülen gönderim hızı (kbps). */
    var sendKbps: Int? by mutableStateOf(null); private set
    /** Bitrate tavanı; null = tavan yok. */
    var cap: Int? by mutableStateOf(null); private set
    /**
     * The config from the last start(). stop() does not clear it, so applyCap and targetBitrate
     * keep reading it afterwards.
     */
    var config: Config? = null; private set
    /**
     * Set by stop() and cleared by start(). Connection callbacks check it to tell a requested
     * shutdown from a real failure.
     */
    private var stopping = false
    /**
     * Records whether the current attempt ever reached onConnectionSuccess. It decides between
     * retrying and failing at once, and picks the wording of the failure message.
     */
    private var everConnected = false

    fun isLive() = phase == Phase.LIVE

    private val srtla = SrtlaBridge(context)
    fun getSrtla(): SrtlaBridge = srtla

    /**
     * The phone camera source is kept while a USB source replaces it, so usePhoneCamera can switch
     * back to it.
     */
    private val camera = Camera2Source(context)
    private val mic = MicrophoneSource()
    /**
     * Every bitrate the adapter decides on is written straight into the encoder. The lambda reads
     * stream only when it runs, so building the adapter does not build the stream.
     */
    private val adapter = BitrateAdapter { stream.setVideoBitrateOnFly(it) }

    /**
     * On first access the stream is prepared at 1920x1080, 6 Mbps, 30 fps with the camera's own
     * orientation, so a preview can start before any start(). The client gets 30 retries, which
     * reTry in onConnectionFailed draws on.
     */
    val stream: GenericStream by lazy {
        GenericStream(context, this, camera, mic).also { s ->
            s.getGlInterface().setAutoHandleOrientation(true)
            s.getStreamClient().setReTries(30)
            prepare(s, 1920, 1080, 6_000_000, 30, CameraHelper.getCameraOrientation(context))
        }
    }

    /** srtla:// adresi yerel köprü adresine çevrilir; diğerleri olduğu gibi döner. */
    suspend fun bridgeUrl(url: String): String {
        if (!url.startsWith("srtla://")) return url
        // Any earlier bridge is stopped before a new one starts, so one bridge runs at a time;
        // start() returns the local address to stream to.
        srtla.stop()
        return srtla.start(url)
    }

    /** Yön değişince UI'yi eşitle; yayın yokken kodlayıcıyı yeni açıyla yeniden hazırla. */
    fun setOrientation(landscape: Boolean) {
        // Uses the same mapping as start(): landscape gives 0 and portrait gives 90.
        val rot = if (landscape) 0 else 90
        // The UI resync is scheduled even when the early return below fires.
        main.postDelayed({ syncUiOrientation() }, 300)
        // Skips re-preparing when the encoder already uses this angle, and never re-prepares while
        // streaming.
        if (rot == preparedRotation || stream.isStreaming()) return
        val view = previewView
        // The encoder is prepared with the preview stopped. The preview only restarts if it was
        // running and a view is still attached.
        val wasPreviewOn = stream.isOnPreview()
        try {
            if (wasPreviewOn) stream.stopPreview()
            prepare(stream, 1920, 1080, 6_000_000, 30, rot)
            if (wasPreviewOn && view != null) stream.startPreview(view)
        } catch (e: Throwable) { Log.w(TAG, "setOrientation", e) }
    }

    // ── mikrofon seçimi ──

    // Son prepare'de kullanılan açı; -1 = henüz hazırlanmadı.
    private var preparedRotation = -1

    /** Bir giriş cihazı; [key] seçimin kalıcı kimliği [type:isim]. */
    data class Mic(val key: String, val name: String, val kind: String, val dev: AudioDeviceInfo)

    /**
     * Rebuilt by every refreshMics() call; it holds only supported input kinds, with duplicate
     * keys removed.
     */
    var mics by mutableStateOf<List<Mic>>(emptyList()); private set
    /**
     * null means automatic selection (see pickMic).
     */
    var micKey by mutableStateOf(model.store.micKey); private set
    /**
     * Kept within 0..2 by setGain.
     */
    var micGain by mutableFloatStateOf(model.store.micGain); private set

    /**
     * Becomes true only after the bubble filter has been added to the GL interface.
     */
    var pipOn by mutableStateOf(false); private set
    /**
     * Picks the phone camera for the bubble; mirroring is only honoured when this is true.
     */
    var pipFront by mutableStateOf(true); private set
    var pipStyle by mutableStateOf(PipStyle.fromString(model.store.pipStyle)); private set
    /**
     * Holds the filter currently attached. The surface callback compares identity against it, so
     * callbacks from a replaced filter do nothing.
     */
    private var pipFilter: PipFilter? = null
    /**
     * Holds the pending debounced upload; each new push cancels it, so only the last style is
     * sent.
     */
    private var pushJob: Job? = null
    /**
     * Camera errors post to main, show the message, and turn the bubble off.
     */
    private val pipCam: PipCamera by lazy {
        PipCamera(context) { msg -> main.post { model.show(msg, true); setPip(false) } }
    }
    // Balon açıkken yönünü saniyede bir açık kameraya göre yeniden uygula.
    private val pipRotate = object : Runnable {
        override fun run() {
            // Once pipFilter is null the loop stops rescheduling itself.
            val f = pipFilter ?: return
            // Runs only while the bubble camera reports an open id.
            pipCam.openId?.let { applyPipRotation(f, it, pipCam.pickSize(it)) }
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Gives min(cap, bitrate), or bitrate when there is no cap, or 0 with no config. With bitrate
     * 6_000_000: cap 2_500_000 gives 2_500_000, and cap 8_000_000 gives 6_000_000.
     */
    val targetBitrate: Int get() = config?.let { c -> cap?.let { min(it, c.bitrate) } ?: c.bitrate } ?: 0

    /**
     * The effect returns the same array, so the audio is unchanged; meter() runs on the audio
     * thread for every buffer.
     */
    init {
        // Ses seviyesini ölçmek için PCM'e dokunmadan geçir.
        mic.setAudioEffect(object : CustomAudioEffect() {
            override fun process(pcm: ByteArray): ByteArray { meter(pcm); return pcm }
        })
    }

    // SRTLA yol listesini UI durumuna aktar.
    private val linkScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var links by mutableStateOf(emptyList<SrtlaLink>()); internal set

    init {
        // The link list is collected on the main dispatcher, so links is only written on the main
        // thread.
        linkScope.launch {
            srtla.links.collect(StreamEngineLinkCollector(this@StreamEngine))
        }
        srtla.onError = {
            // stop() runs first and sets stopping, so the disconnect callbacks it triggers leave
            // FAILED alone; fail() then sets the phase to FAILED with the bridge's message.
            if (!stopping) { stop(); fail("Bağlantı (SRTLA): $it") }
        }
    }

    /** Bluetooth mic: ANDROID 12+ 'setCommunicationDevice', eskide 'startBluetoothSco'. */
    private fun useBluetooth(dev: AudioDeviceInfo?) {
        // A null or non-SCO device undoes Bluetooth routing, so choosing any other mic releases
        // SCO.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (dev?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                    // On API 31+ the first available SCO communication device is routed, not
                    // necessarily dev itself.
                    am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }?.let { am.setCommunicationDevice(it) }
                else am.clearCommunicationDevice()
            } else {
                if (dev?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    // Below API 31, SCO is started and flagged on through the older AudioManager
                    // calls.
                    am.startBluetoothSco(); am.isBluetoothScoOn = true
                } else { am.isBluetoothScoOn = false; am.stopBluetoothSco() }
            }
        } catch (e: Throwable) { Log.w(TAG, "bluetooth mikrofon", e) }
    }

    /** Sistem giriş cihazlarını süpür (dahili/kablolu/USB/Bluetooth). */
    fun refreshMics() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // If the device query throws, the list ends up empty.
        val devs = try { am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList() } catch (_: Throwable) { emptyList() }
        val seen = HashSet<String>()
        // Input types not listed below map to null and are dropped.
        mics = devs.mapNotNull { d ->
            val kind = when (d.type) {
                AudioDeviceInfo.TYPE_BUILTIN_MIC -> "dahili"
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> "kablolu kulaklık"
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth"
                // TYPE_BLE_HEADSET is listed as Bluetooth only on API 31+; on older versions it is
                // dropped.
                AudioDeviceInfo.TYPE_BLE_HEADSET ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "Bluetooth" else null
                else -> null
            } ?: return@mapNotNull null
            // Boş ürün adında tür adına düş.
            val name = if (d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) "Telefon mikrofonu" else (d.productName?.toString()?.takeIf { it.isNotBlank() } ?: kind)
            // The key is "<type>:<name>". All built-in mics share one forced name, so several
            // built-in inputs collapse into one entry.
            val key = "${d.type}:${name}"
            // seen.add returns false for a repeated key, so the first device with that key wins.
            if (!seen.add(key)) null else Mic(key, name, kind, d)
        }
    }

    /** Seçimi kaydeder + canlıya uygular. key=null → otomatik (USB kamera varsa dahili mic). */
    fun selectMic(key: String?) {
        // A stored key that matches no current device falls into pickMic's automatic path, but the
        // key itself is kept.
        micKey = key
        model.store.micKey = key
        pickMic()
    }

    /** 0-2 arası, kalıcı. */
    fun setGain(v: Float) {
        // Clamped before saving: 2.5 becomes 2 and -1 becomes 0. Errors from the mic source are
        // ignored.
        micGain = v.coerceIn(0f, 2f); model.store.micGain = micGain
        try { mic.setMicrophoneVolume(micGain) } catch (_: Throwable) {}
    }

    /** Seçili mikrofonu uygula; seçim yoksa otomatik seç. */
    private fun pickMic() {
        // Refreshes first so the AudioDeviceInfo handles match devices that are connected now.
        refreshMics()
        // sel is null when no key is set or when the saved device is no longer present.
        val sel = micKey?.let { k -> mics.firstOrNull { it.key == k } }
        if (sel != null) {
            // Bluetooth routing is set before the preferred device so the SCO path exists when the
            // mic opens.
            useBluetooth(sel.dev)
            try { mic.setPreferredDevice(sel.dev) } catch (e: Throwable) { Log.w(TAG, "setPreferredDevice", e) }
            try { mic.setMicrophoneVolume(micGain) } catch (_: Throwable) {}
            Log.i(TAG, "mikrofon: ${sel.name}")
            return
        }
        // otomatik: USB kamera bağlıysa dahili mic'e düş ki kameranın mic'i kullanılmasın.
        useBluetooth(null)
        try { mic.setMicrophoneVolume(micGain) } catch (_: Throwable) {}
        val hasCam = try {
            val um = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // A USB camera counts as present when any USB device has an interface of the video
            // class; query errors count as none.
            um.deviceList.values.any { d -> (0 until d.interfaceCount).any { i -> d.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO } }
        } catch (_: Throwable) { false }
        // Without a USB camera, null is passed below, which clears the preference and leaves the
        // input choice to the system.
        val builtin = if (!hasCam) null else try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        } catch (_: Throwable) { null }
        try { mic.setPreferredDevice(builtin) } catch (e: Throwable) { Log.w(TAG, "setPreferredDevice", e) }
        if (builtin != null) Log.i(TAG, "USB kamera takılı: telefonun kendi mikrofonu kullanılıyor")
    }

    // ── hazırlık ────────────────────────────────────────────────────────────

    /**
     * prepare* destekli olmayan ayarlarda Throwable fırlatabilir.
     * Bir hazırlık hatası uygulamayı düşürmemeli; false olarak yüzeye çıksın.
     */
    private fun prepare(
        s: GenericStream, w: Int, h: Int, bitrate: Int, fps: Int, rotation: Int,
    ): Boolean {
        // The angle is recorded before anything can fail, so setOrientation will not retry the
        // same angle after a failed prepare.
        preparedRotation = rotation
        // Runs pickMic first so the preferred input is set before prepareAudio.
        pickMic()
        val videoOk = try {
            s.prepareVideo(w, h, bitrate, fps, 2, rotation)
        } catch (e: Throwable) {
            Log.w(TAG, "prepareVideo", e); false
        }
        // Audio is prepared only if video succeeded: 48 kHz stereo at 128 kbps. Stereo 16-bit is
        // the 4-byte frame layout meter() reads. The result is false if either part failed.
        val audioOk = videoOk && try { s.prepareAudio(48000, true, 128_000) } catch (e: Throwable) { Log.w(TAG, "prepareAudio", e); false }
        // Uses the shorter side: 1920x1080 at 60 fps gives "1080p60". It is set even when prepare
        // fails.
        formatText = "${min(w, h)}p$fps"
        return audioOk
    }

    // ── önizleme ────────────────────────────────────────────────────────────

    private var previewView: SurfaceView? = null

    fun attachPreview(view: SurfaceView) {
        previewView = view
        try {
            // Yalnızca kapalıyken başlat.
            if (!stream.isOnPreview()) stream.startPreview(view)
            // Reads camera state right away, then again at 800 ms and 2000 ms, because the facing
            // and zoom range can appear late.
            refreshCamera()
            // Kamera bilgisi açılıştan sonra gelebiliyor; iki sabit anda yeniden oku.
            main.postDelayed({ refreshCamera(); syncUiOrientation() }, 800)
            main.postDelayed({ refreshCamera() }, 2000)
        } catch (e: Throwable) { Log.w(TAG, "startPreview", e) }
    }

    /** Önizleme yönünü cihazın kamera yönüne göre ayarla. */
    fun syncUiOrientation() {
        try {
            val orientation = CameraHelper.getCameraOrientation(context)
            // Maps camera orientation 0 to 270, 90 to 0, 180 to 90 and 270 to 180.
            val rot = if (orientation == 0) 270 else orientation - 90
            stream.getGlInterface().setCameraOrientation(rot)
            // Only the resulting 0 and 180 count as portrait.
            stream.getGlInterface().setIsPortrait(rot == 0 || rot == 180)
        } catch (e: Throwable) { Log.w(TAG, "syncUiOrientation", e) }
    }

    fun previewResized(w: Int, h: Int) {
        try { stream.getGlInterface().setPreviewResolution(w, h) } catch (_: Throwable) {}
    }

    /** Önizleme yüzeyi giderken önizlemeyi durdur. */
    fun detachPreview(view: SurfaceView) {
        // Clears the field only when it still holds this view, so a late detach of an old view
        // cannot drop a newer one.
        if (previewView === view) previewView = null
        try { if (stream.isOnPreview()) stream.stopPreview() } catch (_: Throwable) {}
    }

    // ── kontrol durumu (önizleme sağ barı için) ─────────────────────────────

    var torch by mutableStateOf(false); private set
    var micMuted by mutableStateOf(false); private set
    var front by mutableStateOf(false); private set
    var zoom by mutableFloatStateOf(1f); private set
    var zoomMin by mutableFloatStateOf(1f); private set
    var zoomMax by mutableFloatStateOf(1f); private set
    var formatText by mutableStateOf(""); private set   // "1080p60"

    /**
     * Public and writable; nothing in this engine sets it.
     */
    var focusLocked by mutableStateOf(false)

    // Telefon kamerasının yön/zoom/fener durumunu oku; hatalar yutulur.
    private fun refreshCamera() {
        // With a USB source the control values stay at what useUsbCamera set.
        if (usingUsb) return
        try {
            front = camera.getCameraFacing() == CameraHelper.Facing.FRONT
            val zr = camera.getZoomRange()
            // An unusable range (lower ≤ 0, or upper < lower) pins the zoom to 1..1.
            val ok = zr.lower > 0f && zr.upper >= zr.lower
            zoomMin = if (ok) zr.lower else 1f
            zoomMax = if (ok) zr.upper else 1f
            // A non-positive reported zoom is shown as 1.
            zoom = camera.getZoom().let { if (it > 0f) it else 1f }
            torch = camera.isLanternEnabled()
        } catch (_: Throwable) { }
    }

    // ── yayın ömrü ──────────────────────────────────────────────────────────

    fun start(c: Config) {
        // Ignored while already LIVE or CONNECTING; IDLE and FAILED may start.
        if (phase == Phase.LIVE || phase == Phase.CONNECTING) return
        config = c
        // Resets the flags for this attempt so leftovers from a previous run do not steer the
        // callbacks.
        failMessage = null; everConnected = false; stopping = false; reconnecting = false
        val view = previewView
        val wasPreviewOn = stream.isOnPreview()
        val rotation = if (c.landscape) 0 else 90

        try {
            if (wasPreviewOn) stream.stopPreview()
            // Kodlayıcıya her zaman genişlik ≥ yükseklik verilir; yön rotation ile gelir.
            val w = max(c.width, c.height)
            // A 1080x1920 portrait config becomes w=1920, h=1080 with rotation 90.
            val h = min(c.width, c.height)
            val ok = prepare(stream, w, h, c.bitrate, c.fps, rotation)
            // The message names the shorter side, for example 720p60.
            if (!ok) {
                fail("Kamera ya da kodlayıcı bu ayarları desteklemiyor (${min(w, h)}p${c.fps}). Yayın ayarlarından kaliteyi düşür.")
                // Durdurma önizlemeyi kapattıysa geri aç; kullanıcı kalsın.
                if (wasPreviewOn && view != null) try { stream.startPreview(view) } catch (_: Throwable) {}
                return
            }

            // The preview is restarted only after prepare succeeds.
            if (wasPreviewOn && view != null) stream.startPreview(view)

            // Any cap from a previous run is dropped.
            cap = null
            // Adaptasyon tavanı +128k: ses akışının payı.
            adapter.setMaxBitrate(c.bitrate + 128_000)
            // Resets the adapter and the RTT baseline so congestion detection learns afresh for
            // this connection.
            adapter.reset()
            baseRtt = 0.0
            // Set before startStream so callbacks that arrive quickly see CONNECTING.
            phase = Phase.CONNECTING
            StreamService.start(context)
            stream.startStream(c.url)
            // The encoder starts at the configured bitrate; the adapter takes over from there when
            // adaptive is on.
            stream.setVideoBitrateOnFly(c.bitrate)
            // Carries the mute switch into the new stream.
            if (micMuted) mic.mute()
            refreshCamera()
        } catch (e: Exception) {
            Log.w(TAG, "start", e)
            fail(e.message ?: "Yayın başlatılamadı")
        }
    }

    fun stop() {
        stopping = true
        // Drops every queued task on main, including the delayed camera refreshes and state
        // updates posted by callbacks; the bubble rotation loop starts again while the bubble is on.
        main.removeCallbacksAndMessages(null)
        if (pipFilter != null) main.postDelayed(pipRotate, 1000)
        try { if (stream.isStreaming()) stream.stopStream() } catch (_: Throwable) {}
        srtla.stop()
        // config is kept, so applyCap still has a base to work from.
        phase = Phase.IDLE; startedAt = null; sendKbps = null; reconnecting = false
        model.phoneLive = false
        // Resets the meters to silence; -90 is the dB value shown at rest.
        levelL = 0f; levelR = 0f; peakL = 0f; peakR = 0f; peakDb = -90f
    }

    /** Tavanı uygula; canlıyken bitrate de hemen indirilsin. null = tavanı kaldır. */
    fun applyCap(v: Int?) {
        // With bitrate 6_000_000 and v=3_000_000, the ceiling becomes 3_128_000 and the encoder
        // drops to 3_000_000 at once. With v=null and adaptive on, only the ceiling rises to
        // 6_128_000 and the adapter climbs by itself.
        cap = v
        val c = config ?: return
        // The cap is stored even with no config, and start() clears it.
        val to = v?.let { min(it, c.bitrate) } ?: c.bitrate
        adapter.setMaxBitrate(to + 128_000)   // ses payı — bkz. start()
        if (isLive()) {
            // Tavan kalkınca adaptif modda bitrate'i adaptasyon belirler.
            try { if (v != null || !c.adaptive) stream.setVideoBitrateOnFly(to) } catch (_: Throwable) {}
        }
    }

    /** Hata ekranını kapat. */
    fun dismissFailure() {
        // Only FAILED moves back; a failure message shown in any other phase is cleared as well.
        if (phase == Phase.FAILED) phase = Phase.IDLE
        failMessage = null
    }

    private fun fail(msg: String) {
        // Does not set stopping, unlike stop().
        try { if (stream.isStreaming()) stream.stopStream() } catch (_: Throwable) {}
        srtla.stop()
        // The phase is set after the bridge stops, so the UI shows FAILED with the message.
        phase = Phase.FAILED; failMessage = msg; startedAt = null
        model.phoneLive = false
    }

    // ── kameranın canlı kontrolleri ─────────────────────────────────────────

    fun flip() { if (usingUsb) return; try { camera.switchCamera() } catch (_: Throwable) {}; torch = false; model.phoneTorch = false; refreshCamera() }

    fun toggleTorch() {
        // A USB source has no lantern, so only a notice is shown.
        if (usingUsb) { model.show("USB kamerada fener yok", true); return }
        val failed = try {
            if (camera.isLanternEnabled()) camera.disableLantern() else camera.enableLantern()
            false
        } catch (_: Throwable) { true }
        if (failed) model.show("Bu kamerada fener yok", true)
        // The torch state is read back from the camera rather than assumed flipped, so a failed
        // toggle leaves it correct.
        torch = try { camera.isLanternEnabled() } catch (_: Throwable) { false }
        model.phoneTorch = torch
    }

    /**
     * The value is clamped to the reported range; zoom is updated even if setZoom throws.
     */
    fun zoomTo(z: Float) { if (usingUsb) return; val v = z.coerceIn(zoomMin, zoomMax); try { camera.setZoom(v) } catch (_: Throwable) {}; zoom = v }

    /** Yayın canlıyken görüntü bitrate'ini anında değiştirir. */
    fun setBitrate(b: Int) {
        // The ceiling always moves, but the encoder changes only while streaming.
        adapter.setMaxBitrate(b + 128_000)   // ses payı — bkz. start()
        try { if (stream.isStreaming()) stream.setVideoBitrateOnFly(b) } catch (_: Throwable) {}
    }

    /** Dokun → odakla + o noktaya ölç + exposure'ı kilitle. */
    fun lockFocus(x: Float, y: Float): Boolean {
        if (usingUsb) return false
        val v = previewView ?: return false
        val now = SystemClock.uptimeMillis()
        // Builds a synthetic ACTION_DOWN at view coordinates, because the camera tap API takes a
        // MotionEvent.
        val ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
        // Only the focus result is returned; metering and exposure lock are still tried when focus
        // fails.
        val focused = try { camera.tapToFocus(v, ev) } catch (_: Throwable) { false }
        try { camera.tapToMeterExposure(v, ev) } catch (_: Throwable) {}
        try { camera.enableExposureLock() } catch (_: Throwable) {}
        // The event was obtained from the pool, so it is recycled after use.
        ev.recycle()
        return focused
    }

    fun resetFocus() {
        if (usingUsb) return
        // Releases the lock first, then restores auto exposure and autofocus; focusLocked is left
        // as it was.
        try { camera.disableExposureLock() } catch (_: Throwable) {}
        try { camera.enableAutoExposure() } catch (_: Throwable) {}
        try { camera.enableAutoFocus() } catch (_: Throwable) {}
    }

    // ── mikrofon ────────────────────────────────────────────────────────────

    var levelL by mutableFloatStateOf(0f); private set   // 0..1
    var levelR by mutableFloatStateOf(0f); private set
    var peakL by mutableFloatStateOf(0f); private set    // tutulan tepe
    var peakR by mutableFloatStateOf(0f); private set
    /**
     * Decays by 1.5 dB per meter update toward the current peak.
     */
    var peakDb by mutableFloatStateOf(-90f); private set // tepe seviyesi (dBFS)

    /**
     * Written on the audio thread; throttles UI updates in meter().
     */
    private var lastMeter = 0L
    fun mute(m: Boolean) {
        micMuted = m; model.phoneMuted = m
        try { if (m) mic.mute() else mic.unMute() } catch (_: Throwable) {}
        // meter() skips muted audio, so the level bars are zeroed here instead of freezing at
        // their last value.
        if (m) { levelL = 0f; levelR = 0f }
    }

    // ── USB kamera ──────────────────────────────────────────────────────────

    private var usbSource: UsbCameraSource? = null
    /**
     * Updated by the source's state callback.
     */
    var usb by mutableStateOf<UsbCameraSource.State?>(null); private set
    /**
     * Every phone-camera control checks this and backs off while USB is active.
     */
    val usingUsb get() = usbSource != null

    /** Akışın görüntü kaynağını USB kameraya geçir. */
    fun useUsbCamera() {
        // Does nothing when a USB source is already active.
        if (usbSource != null) return
        val src = UsbCameraSource(context) { usb = it }
        src.setPreferred(model.store.usbRes)
        // Waiting is shown before the switch. On failure it becomes Failed and usbSource stays
        // null.
        usb = UsbCameraSource.State.Waiting
        try {
            stream.changeVideoSource(src); usbSource = src
            // A USB source offers no torch or zoom here, so the controls are pinned.
            torch = false; zoomMin = 1f; zoomMax = 1f; zoom = 1f
        } catch (e: Throwable) { usb = UsbCameraSource.State.Failed("USB kameraya geçilemedi: ${e.message}") }
    }

    /**
     * The resolution is saved even with no active source; an active source gets it at once.
     */
    fun setUsbResolution(res: String) { model.store.usbRes = res; usbSource?.selectSize(res) }

    // ── balon (ikinci kamera) ───────────────────────────────────────────────

    /** Balonu aç/kapat; açılamazsa kullanıcıya gösterilecek mesajı döndürür. */
    fun setPip(on: Boolean): String? {
        if (!on) {
            // Closes the camera, hides and detaches the filter, and stops the rotation loop;
            // always returns null.
            pipCam.close()
            pipFilter?.let { f ->
                f.visible = false
                try { stream.getGlInterface().removeFilter(f) } catch (_: Throwable) {}
            }
            pipFilter = null
            pipOn = false
            main.removeCallbacks(pipRotate)
            return null
        }
        // Turning on while already on rebuilds the bubble from scratch.
        if (pipOn) setPip(false)
        val pid = pipCam.idFor(pipFront) ?: return "Bu telefonda ${if (pipFront) "ön" else "arka"} kamera yok"
        // With a USB main source, mainId is null, so neither check below rejects the choice.
        val mainId = if (usingUsb) null else currentCameraId()
        if (mainId == pid) return "Ana görüntü zaten bu kamerada; balon için öbür kamerayı seç"
        if (!pipCam.canRunWith(mainId, pid)) {
            return "Bu telefon iki kamerayı aynı anda açamıyor. Balon için USB kamera tak: ana görüntü USB kamera, balon telefonun kamerası."
        }
        val size = pipCam.pickSize(pid)
        // lateinit because the lambda compares against its own filter instance.
        lateinit var f: PipFilter
        f = PipFilter { surface: Surface, tex: SurfaceTexture ->
            // Yüzey hazır olduğunda filtre hâlâ etkinse kamerayı aç.
            if (pipFilter !== f) return@PipFilter
            // Rotation and aspect are set before the filter is shown, so the first frames are not
            // distorted.
            applyPipRotation(f, pid, size)
            f.visible = true
            pipCam.open(pid, surface, tex, size)
        }
        // Mirroring applies to the front camera only.
        f.style = pipStyle.copy(mirror = pipStyle.mirror && pipFront)
        // If adding the filter fails, pipFilter is never set and a message is returned.
        try { stream.getGlInterface().addFilter(f) } catch (e: Throwable) { return "Balon eklenemedi: ${e.message}" }
        pipFilter = f
        pipOn = true
        // Starts the once-a-second loop that re-applies rotation while the bubble is on.
        main.postDelayed(pipRotate, 1000)
        return null
    }

    private fun applyPipRotation(f: PipFilter, id: String, size: Size) {
        val rot = pipCam.rotationFor(id, true)
        // For a 1920x1080 size, rotation 90 gives srcAspect 1080/1920 = 0.5625 and rotation 0
        // gives 1.78.
        f.rotation = rot
        // 90/270 derecede kaynağın en ve boyu yer değiştirir.
        f.srcAspect = if (rot % 180 == 90) size.height.toFloat() / size.width else size.width.toFloat() / size.height
    }

    fun setPipFacing(front: Boolean): String? {
        // The choice is stored; the bubble is rebuilt only when on, and any failure message from
        // setPip is returned.
        pipFront = front
        return if (pipOn) setPip(true) else null
    }

    /** Balon stilini uygula ve kaydet; [push] ise kısa bir beklemeden sonra panele de gönder. */
    fun updatePipStyle(s: PipStyle, push: Boolean = true) {
        // Pushing stamps the current time in milliseconds. A pulled style keeps its remote stamp,
        // so it is not sent back.
        val st = if (push) s.copy(updated = System.currentTimeMillis().toDouble()) else s
        pipStyle = st
        model.store.pipStyle = st.toJson().toString()
        // A live filter picks up the new style at once, with mirroring limited to the front
        // camera.
        pipFilter?.style = st.copy(mirror = st.mirror && pipFront)
        if (!push) return
        // Debounces uploads: during a quick series of edits, only the style that has been still
        // for 600 ms is posted.
        pushJob?.cancel()
        pushJob = linkScope.launch {
            delay(600)
            // Upload errors are ignored.
            try { model.post("api/settings", mapOf("phoneScene" to st.toJson())) } catch (_: Throwable) {}
        }
    }

    /** Paneldeki balon stili yereldekinden yeniyse onu al. */
    suspend fun pullPipStyle() {
        val obj = try {
            // A missing client, a failed request or no phoneScene object ends the pull quietly.
            model.client?.getObj("api/settings")?.optJSONObject("phoneScene")
        } catch (_: Throwable) { null } ?: return
        val remote = PipStyle.fromJson(obj) ?: return
        // A missing stamp counts as 0, and equal stamps are ignored. push=false avoids sending the
        // style straight back.
        if ((remote.updated ?: 0.0) > (pipStyle.updated ?: 0.0)) updatePipStyle(remote, false)
    }

    /** Telefon kamerasına dön. */
    fun usePhoneCamera() {
        // Does nothing while the phone camera is already the source.
        if (usbSource == null) return
        // The bubble is closed first, since the phone camera becomes the main image.
        if (pipOn) { setPip(false); model.show("Balon kapandı: telefon kamerası ana görüntüye geçti") }
        try { stream.changeVideoSource(camera) } catch (e: Throwable) { Log.w(TAG, "changeVideoSource", e) }
        // The USB state is cleared even if the source change threw.
        usbSource = null; usb = null
        // Camera values are re-read after the phone camera has had time to reopen.
        main.postDelayed({ refreshCamera() }, 800)
    }

    /** Telefonun kamera id'leri. */
    fun cameraIds(): List<String> = try { camera.camerasAvailable().toList() } catch (_: Throwable) { emptyList() }

    fun currentCameraId(): String? = try { camera.getCurrentCameraId() } catch (_: Throwable) { null }

    fun openCamera(id: String) {
        // Leaves USB mode first, then opens the requested id; errors are ignored.
        usePhoneCamera()
        try { camera.openCameraId(id) } catch (_: Throwable) {}
        refreshCamera()
    }

    /** Akış sesinin RMS seviyesini ölçer (sesi değiştirmez). */
    private fun meter(pcm: ByteArray) {
        // Muted audio is not metered at all.
        if (micMuted) return
        var sumL = 0.0; var sumR = 0.0; var n = 0; var pk = 0
        var i = 0
        // Reads interleaved 16-bit little-endian stereo, 4 bytes per frame; a trailing partial
        // frame is skipped.
        while (i + 3 < pcm.size) {
            // The high byte is shifted and the low byte masked, then toShort sign-extends. Bytes
            // 0x00,0x80 give -32768.
            val l = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toInt()
            val r = ((pcm[i + 3].toInt() shl 8) or (pcm[i + 2].toInt() and 0xff)).toShort().toInt()
            // The largest square, 32768² = 1,073,741,824, still fits in Int.
            sumL += l * l; sumR += r * r
            pk = max(pk, max(abs(l), abs(r)))
            n++; i += 4
        }
        // An empty or sub-frame buffer changes nothing.
        if (n == 0) return
        // UI'yi en fazla 50 ms'de bir güncelle.
        val now = SystemClock.elapsedRealtime()
        // Sums are computed for every buffer, but the UI gets at most one update per 50 ms.
        if (now - lastMeter < 50) return
        lastMeter = now
        val l = meterNorm(sqrt(sumL / n)); val r = meterNorm(sqrt(sumR / n))
        // Peak in dBFS: 32767 gives about 0 dB; silence is floored at 1e-6, which is -120 dB.
        val db = (20.0 * log10(max(pk / 32768.0, 1e-6))).toFloat()
        // Posted to main because Compose reads these values.
        main.post {
        levelL = l; levelR = r
        // The held peak decays 3% per update unless the new level is higher.
        peakL = max(l, peakL * 0.97f); peakR = max(r, peakR * 0.97f)
        peakDb = max(db, peakDb - 1.5f)
        }
    }

    /** RMS ~ -60..0dB → 0..1. */
    private fun meterNorm(rms: Double): Float {
        // An RMS of 3277 is about -20 dB, which maps to 40/60 ≈ 0.67. -60 dB or below gives 0, and
        // 0 dB gives 1.
        val db = 20.0 * log10(max(rms / 32768.0, 1e-6))
        return ((db + 60.0) / 60.0).toFloat().coerceIn(0f, 1f)
    }

    // ── ConnectChecker (durum değişiklikleri ana thread'e aktarılır) ────────

    override fun onConnectionStarted(url: String) {}

    override fun onConnectionSuccess() {
        main.post {
            everConnected = true; reconnecting = false
            phase = Phase.LIVE
            // A reconnect keeps the original start time.
            if (startedAt == null) startedAt = SystemClock.elapsedRealtime()
            model.phoneLive = true
        }
    }

    override fun onConnectionFailed(reason: String) {
        Log.w(TAG, "bağlantı hatası: $reason")
        main.post {
            // A failure during a requested stop is ignored.
            if (stopping) return@post
            if (everConnected) {
                // Retries, after 3000 ms, only a connection that was once live; the library
                // returns whether a retry was scheduled, and a throw counts as no.
                val retrying = try { stream.getStreamClient().reTry(3000, reason, null) } catch (_: Throwable) { false }
                // During a retry the phase goes back to CONNECTING, and onConnectionSuccess later
                // restores LIVE.
                if (retrying) { reconnecting = true; phase = Phase.CONNECTING; return@post }
            }
            // The wording tells a dropped live stream apart from a server that was never reached.
            fail(if (everConnected) "Bağlantı koptu: $reason" else "Sunucuya bağlanılamadı: $reason")
        }
    }

    override fun onDisconnect() {
        // Without stopping, a disconnect leaves the phase alone and onConnectionFailed decides. A
        // FAILED set after the stop (a bridge error) stays until dismissFailure.
        main.post { if (stopping && phase != Phase.FAILED) phase = Phase.IDLE }
    }

    override fun onAuthSuccess() {}
    /**
     * A rejected stream key ends the attempt as FAILED.
     */
    override fun onAuthError() { main.post { fail("Sunucu yayın şifresini kabul etmedi") } }

    /**
     * On the first sample it takes the RTT. After that each sample gives min(rtt, base + 2), so
     * the baseline drops at once but rises only 2 ms per report.
     */
    private var baseRtt = 0.0   // SRTLA yollarında görülen en düşük RTT (yavaşça yükselir)

    override fun onNewBitrate(bitrate: Long) {
        // The library passes the reported bitrate in bits per second.
        val c = config
        if (c != null && c.adaptive) {
            // The stream client's own congestion check is the starting verdict.
            var congested = try { stream.getStreamClient().hasCongestion(20f) } catch (_: Throwable) { false }
            if (c.srtla) {
                // SRTLA figures can only add congestion, never clear it.
                srtla.congestion()?.let { (rtt, queued) ->
                    if (rtt > 0) {
                        // With base 40 and rtt 400, base becomes 42 and 400 > 342 counts as
                        // congested. At 4_000_000 b/s, one second is 500,000 bytes, so more than
                        // 379 queued packets also counts as congested.
                        baseRtt = if (baseRtt == 0.0) rtt.toDouble() else min(rtt.toDouble(), baseRtt + 2.0)
                        // RTT tabanın 300 ms üstündeyse ya da kuyruktaki paketler (1316 bayt) bir saniyelik veriyi aşıyorsa tıkanık say.
                        if (rtt > baseRtt + 300.0 || queued * 1316L > bitrate / 8L) congested = true
                    }
                }
            }
            // The adapter's decision reaches the encoder through the callback given at
            // construction.
            try { adapter.adaptBitrate(bitrate, congested) } catch (_: Throwable) {}
        }
        // Shown on every report, adaptive or not: 4_250_000 becomes 4250 kbps.
        main.post { sendKbps = (bitrate / 1000L).toInt() }
    }
}
