/*
 * Bundles cleanup for an effect: it detaches a lifecycle observer from its owner, then makes the
 * system bars visible again and sets the light status-bar appearance.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer stops lifecycle callbacks after the effect leaves composition.
        owner.lifecycle.removeObserver(observer)
        // Sistem çubuklarini geri ac + acik durum cubugu gorunumune don.
        controller?.show(WindowInsetsCompat.Type.systemBars())
        controller?.isAppearanceLightStatusBars = true
    }
}
