/*
 * Unregisters the given lifecycle observer from its owner when the Compose DisposableEffect that
 * returned it is disposed.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LocationObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
