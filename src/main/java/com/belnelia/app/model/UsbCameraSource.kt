package com.belnelia.app.model

import android.graphics.SurfaceTexture
import com.pedro.encoder.input.sources.video.VideoSource

/** USB (UVC) kamera görüntü kaynağı. */
class UsbCameraSource(private val onState: (State) -> Unit) : VideoSource() {
    sealed class State {
        object Waiting : State()
        data class Failed(val message: String) : State()
    }

    private var preferred: String? = null

    fun setPreferred(res: String?) { preferred = res }
    fun selectSize(res: String) { preferred = res }

    override fun create(width: Int, height: Int, fps: Int, rotation: Int) = true
    override fun start(surfaceTexture: SurfaceTexture) {}
    override fun stop() {}
    override fun release() {}
    override fun isRunning() = false
}
