/*
 * Releases barcode scanning resources on disposal: it shuts down the executor, closes the ML Kit
 * scanner, then unbinds every CameraX use case.
 */
package com.belnelia.app.ui

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService

class QrCameraDisposable(
    private val executor: ExecutorService,
    private val scanner: BarcodeScanner,
    private val scope: DisposableEffectScope,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
        scanner.close()
        // get() blocks until the provider is ready, and runCatching swallows any failure so
        // disposal always completes.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
    }
}
