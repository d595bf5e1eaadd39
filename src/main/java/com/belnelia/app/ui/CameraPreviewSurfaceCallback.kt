/*
 * Forwards a preview surface's lifecycle to the engine: creation attaches the view, every size
 * change reports the new width and height, and destruction detaches the same view.
 */
package com.belnelia.app.ui

import android.view.SurfaceHolder
import android.view.SurfaceView
import com.belnelia.app.model.StreamEngine

class CameraPreviewSurfaceCallback(
    private val engine: StreamEngine,
    private val surfaceView: SurfaceView,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        engine.attachPreview(surfaceView)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        engine.previewResized(w, h)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        engine.detachPreview(surfaceView)
    }
}
