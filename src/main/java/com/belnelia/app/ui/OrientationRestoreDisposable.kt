/*
 * On disposal, clears any forced screen orientation by requesting unspecified; a context that is
 * not an Activity is left untouched.
 */
package com.belnelia.app.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class OrientationRestoreDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
