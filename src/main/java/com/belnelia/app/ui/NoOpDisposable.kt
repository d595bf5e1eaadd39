/*
 * Effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
