/*
 * Cleans up an osmdroid map effect on disposal: it removes the lifecycle observer, then detaches
 * the holder's map if one is set.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class OsmMapDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val holder: MapHolder,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        holder.map?.onDetach()
    }
}
