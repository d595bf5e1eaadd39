/*
 * On disposal, turns off the keep-screen-on flag of the given view.
 */
package com.belnelia.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
