/*
 * Stamps a shared state with the monotonic elapsed-realtime clock on every pointer event, until
 * the enclosing coroutine is cancelled.
 */
package com.belnelia.app.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Herhangi bir dokunuşta [ts]'i güncelleyen gözcü. */
internal suspend fun AwaitPointerEventScope.trackLastTouch(ts: MutableState<Long>) {
    while (true) {
        // The Initial pass sees each event before child handlers can consume it.
        awaitPointerEvent(PointerEventPass.Initial)
        ts.value = SystemClock.elapsedRealtime()
    }
}
