/*
 * Detaches the holder's map view, if one is set, when the effect is disposed.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NavMapDisposable(private val holder: NavMapHolder) : DisposableEffectResult {
    override fun dispose() { holder.map?.onDetach() }
}
