/*
 * Restores window brightness on disposal, only while the stealth state is true and a window
 * exists.
 */
package com.belnelia.app.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BrightnessDisposable(
    private val window: Window?,
    private val stealth: MutableState<Boolean>,
    private val old: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        if (stealth.value && window != null) {
            val lp = window.attributes
            // A null saved value falls back to -1, which means no brightness override.
            lp.screenBrightness = old ?: -1f
            window.attributes = lp
        }
    }
}
