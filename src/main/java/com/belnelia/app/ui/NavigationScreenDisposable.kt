/*
 * On disposal, sets the voice's active flag to false and stops keeping the given view's screen on.
 */
package com.belnelia.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

import com.belnelia.app.model.NavVoice

class NavigationScreenDisposable(
    private val voice: NavVoice,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        voice.active = false
        view.keepScreenOn = false
    }
}
