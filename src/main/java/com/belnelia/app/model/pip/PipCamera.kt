/*
 * Opens a second, small camera through Camera2 and streams it into a Surface supplied by the
 * caller, next to a main camera. idFor, canRunWith, rotationFor and pickSize are stand-alone
 * queries on CameraManager that help the caller choose a camera, a rotation and a size. open and
 * close share the thread, handler, device, session and openId state. open runs every camera
 * callback on its own HandlerThread and fills device and session only from those callbacks.
 * Failures are reported as text through onError instead of being thrown.
 */
package com.belnelia.app.model.pip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface

/**
 * Camera2 tabanlı küçük "balon" (PiP) kamera.
 */
class PipCamera(
    private val context: Context,
    private val onError: (String) -> Unit,
) {
    private val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var device: CameraDevice? = null
    /**
     * Set only in onConfigured, so it stays null while the device is opening or if configuration
     * fails.
     */
    private var session: CameraCaptureSession? = null
    /**
     * True from openCamera until the camera's first callback. close leaves the thread of such an
     * open running, so the callback still arrives there and closes the device no one wants now.
     */
    private var opening = false

    /** Şu an açık balon kamerasının kimliği; kapalıyken null. */
    var openId: String? = null
        /**
         * Set as soon as open is called, before the device reports that it opened, and cleared
         * only by close.
         */
        private set

    /**
     * [front] yönüne bakan ilk kameranın kimliği; yoksa ya da hata olursa null.
     */
    fun idFor(front: Boolean): String? = runCatching {
        val want = if (front) CameraCharacteristics.LENS_FACING_FRONT
                   else CameraCharacteristics.LENS_FACING_BACK
        // cameraIdList order decides the result, so the first matching id wins; any exception from
        // CameraManager turns into null through runCatching.
        cm.cameraIdList.firstOrNull { id ->
            cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == want
        }
    }.getOrNull()

    /** Ana ve balon kameraları aynı anda açılabiliyor mu; hata olursa false. */
    fun canRunWith(mainId: String?, pipId: String): Boolean {
        if (mainId == null) return true              // ana henüz açılmadı; devam et
        // getConcurrentCameraIds exists only from API 30, so older devices always answer false
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return runCatching {
            // Each element is a set of ids that can stream together, so main "0" and balloon "1"
            // pass only if some set such as {"0","1"} holds both.
            cm.getConcurrentCameraIds().any { pair ->
                pipId in pair && mainId in pair
            }
        }.getOrDefault(false)
    }

    /**
     * Sensör ve ekran yönüne göre derece cinsinden döndürme (0..359).
     */
    fun rotationFor(id: String, landscape: Boolean): Int {
        val ch = cm.getCameraCharacteristics(id)
        // A missing sensor orientation is treated as 90 degrees.
        val sensor = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        val front = ch.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        val disp = when ((context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager)
            .defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Front lenses add the display rotation and back lenses subtract it. For example, a back
        // sensor at 90 with ROTATION_90 gives (90-90+360)%360 = 0, and a front sensor at 270 with
        // ROTATION_90 gives 360%360 = 0.
        return if (front) (sensor + disp) % 360 else (sensor - disp + 360) % 360
    }

    /** 1280x720'ye sığan en büyük boyut; yoksa en küçüğü, o da yoksa 640x480. */
    fun pickSize(id: String): Size {
        val map = cm.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(SurfaceTexture::class.java)?.toList() ?: emptyList()
        // For sizes 1920x1080, 1280x720 and 640x480, this keeps the last two, and the larger area,
        // 1280x720, wins. If every size exceeds the limit, the smallest by area is used.
        val small = sizes.filter { it.width <= 1280 && it.height <= 720 }
        return small.maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }
            ?: Size(640, 480)
    }

    /**
     * Balon kamerasını açıp [surface]'e bağlar; [texture] tamponu [size] boyutuna
     * ayarlanır. Hatalar [onError]'a bildirilir.
     */
    @SuppressLint("MissingPermission")
    fun open(id: String, surface: Surface, texture: SurfaceTexture, size: Size) {
        // Releasing first means a second open never leaves the earlier device, session or thread
        // running.
        close()
        val t = HandlerThread("pip-cam").apply { start() }
        thread = t
        val h = Handler(t.looper)
        handler = h
        // The buffer size is set before the session is built, so the stream uses the chosen size.
        texture.setDefaultBufferSize(size.width, size.height)
        openId = id
        opening = true

        runCatching {
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    // A close or a newer open that came first leaves this device unwanted.
                    synchronized(this@PipCamera) {
                        if (handler === h) { opening = false; device = d } else { d.close(); t.quitSafely(); return }
                    }
                    d.createCaptureSession(listOf(surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(s: CameraCaptureSession) {
                                session = s
                                runCatching {
                                    val req = d.createCaptureRequest(
                                        CameraDevice.TEMPLATE_RECORD
                                    ).apply {
                                        addTarget(surface)
                                        set(android.hardware.camera2.CaptureRequest.CONTROL_MODE,
                                            android.hardware.camera2.CaptureRequest.CONTROL_MODE_AUTO)
                                    }
                                    // A repeating request with no capture callback keeps frames
                                    // flowing to the surface until the session is closed.
                                    s.setRepeatingRequest(req.build(), null, h)
                                }.onFailure { e ->
                                    this@PipCamera.onError("Balon kamerası başlamadı: ${e.message}")
                                }
                            }
                            override fun onConfigureFailed(s: CameraCaptureSession) {
                                this@PipCamera.onError("Balon kamerası ayarlanamadı")
                            }
                        }, h)
                }
                override fun onDisconnected(d: CameraDevice) {
                    // The identity check stops a callback from an earlier device from clearing a
                    // newer one.
                    d.close(); if (device === d) device = null
                    synchronized(this@PipCamera) { if (handler === h) opening = false else t.quitSafely() }
                }
                override fun onError(d: CameraDevice, error: Int) {
                    d.close(); if (device === d) device = null
                    synchronized(this@PipCamera) { if (handler === h) opening = false else t.quitSafely() }
                    this@PipCamera.onError(when (error) {
                        CameraDevice.StateCallback.ERROR_CAMERA_IN_USE,
                        CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ->
                            "Bu telefon iki kamerayı aynı anda açamıyor"
                        else -> "Balon kamerası hata verdi ($error)"
                    })
                }
            }, h)
        }.onFailure { e ->
            Log.w("PipCamera", "open", e)
            opening = false
            // This covers exceptions thrown by openCamera itself, such as a missing permission or
            // an unknown id, which never reach the callbacks.
            onError("Balon kamerası açılamadı: ${e.message}")
        }
    }

    @Synchronized
    fun close() {
        // Each close gets its own runCatching, so a failure closing the session still lets the
        // device close.
        runCatching { session?.close() }
        runCatching { device?.close() }
        session = null
        device = null
        openId = null
        // quitSafely lets messages already queued on the looper finish before the thread stops. A
        // camera still opening keeps its thread until its callback has closed it there.
        if (!opening) thread?.quitSafely()
        thread = null
        handler = null
    }
}
