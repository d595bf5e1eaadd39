/*
 * Stops the DJI camera scan when a Compose disposable effect is disposed.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.belnelia.app.model.cams.DjiCamera

private class DjiScanStopEffect(private val dji: DjiCamera) : DisposableEffectResult {
    override fun dispose() { dji.stopScan() }
}
