package com.belnelia.app.model

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.pedro.encoder.input.sources.video.VideoSource

/**
 * USB (UVC) kamera görüntü kaynağı. Android takılı UVC kamerayı Camera2'de LENS_FACING_EXTERNAL
 * olarak sunar: kaynak onu açar ve akışın verdiği yüzeye yazdırır; yokken bekler ve takılmasını izler.
 */
class UsbCameraSource(context: Context, private val onState: (State) -> Unit) : VideoSource() {
    sealed class State {
        object Waiting : State()
        /** Açık: seçili boyut ve kameranın sunduğu boyutlar ("GxY"). */
        data class Running(val size: String, val sizes: List<String>) : State()
        data class Failed(val message: String) : State()
    }

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // Kamera geri çağrıları ana iş parçacığında.
    private val main = Handler(Looper.getMainLooper())
    private var preferred: String? = null
    private var width = 1920; private var height = 1080
    private var texture: SurfaceTexture? = null
    private var running = false
    private var opening = false
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null

    // Sonradan takılan kamerayı yakala.
    private val availability = object : CameraManager.AvailabilityCallback() {
        override fun onCameraAvailable(id: String) { if (running && device == null && !opening && external(id)) open() }
    }

    fun setPreferred(res: String?) { preferred = res }

    /** Boyutu değiştir; açıksa oturum yeni boyutla kurulur. */
    fun selectSize(res: String) { preferred = res; device?.let { startSession(it) } }

    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        this.width = width; this.height = height
        try { manager.registerAvailabilityCallback(availability, main) } catch (_: Throwable) {}
        return true
    }

    override fun start(surfaceTexture: SurfaceTexture) {
        texture = surfaceTexture; running = true
        open()
    }

    override fun stop() {
        running = false
        try { session?.close() } catch (_: Throwable) {}
        try { device?.close() } catch (_: Throwable) {}
        surface?.release()
        session = null; device = null; surface = null
    }

    override fun release() {
        stop()
        try { manager.unregisterAvailabilityCallback(availability) } catch (_: Throwable) {}
    }

    override fun isRunning() = running

    private fun external(id: String) =
        try { manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL } catch (_: Throwable) { false }

    private fun open() {
        val id = try { manager.cameraIdList.firstOrNull { external(it) } } catch (_: Throwable) { null }
        if (id == null) { onState(State.Waiting); return }
        opening = true
        try {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    opening = false
                    if (!running) { d.close(); return }
                    device = d; startSession(d)
                }
                override fun onDisconnected(d: CameraDevice) {
                    // Çıkarılan kamera beklenir; yeniden takılınca [availability] onu açar.
                    opening = false; d.close()
                    if (device === d) { device = null; session = null }
                    if (running) onState(State.Waiting)
                }
                override fun onError(d: CameraDevice, error: Int) {
                    opening = false; d.close()
                    if (device === d) { device = null; session = null }
                    onState(State.Failed("USB kamera açılamadı (hata $error)"))
                }
            }, main)
        } catch (e: Throwable) { opening = false; onState(State.Failed("USB kamera açılamadı: ${e.message}")) }
    }

    /** Tercih edilen boyut, yoksa akışa sığan en büyüğü, o da yoksa en küçüğü. */
    @Suppress("DEPRECATION")
    private fun startSession(d: CameraDevice) {
        val st = texture ?: return
        try {
            val map = manager.getCameraCharacteristics(d.id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val all = map?.getOutputSizes(SurfaceTexture::class.java).orEmpty().sortedByDescending { it.width * it.height }
            if (all.isEmpty()) { onState(State.Failed("USB kamera görüntü boyutu bildirmiyor")); return }
            val size = all.firstOrNull { "${it.width}x${it.height}" == preferred }
                ?: all.firstOrNull { it.width * it.height <= width * height } ?: all.last()
            val names = all.map { "${it.width}x${it.height}" }
            try { session?.close() } catch (_: Throwable) {}
            surface?.release()
            st.setDefaultBufferSize(size.width, size.height)
            val out = Surface(st).also { surface = it }
            d.createCaptureSession(listOf(out), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    if (device !== d || surface !== out) { s.close(); return }
                    session = s
                    try {
                        val req = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply { addTarget(out) }.build()
                        s.setRepeatingRequest(req, null, main)
                        onState(State.Running("${size.width}x${size.height}", names))
                    } catch (e: Throwable) { onState(State.Failed("USB kamera görüntü vermiyor: ${e.message}")) }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    onState(State.Failed("USB kamera ${size.width}x${size.height} boyutunu açamadı"))
                }
            }, main)
        } catch (e: Throwable) { onState(State.Failed("USB kamera açılamadı: ${e.message}")) }
    }
}
