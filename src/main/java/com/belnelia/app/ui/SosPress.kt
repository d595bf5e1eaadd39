/*
 * Flags pressing while a press on the SOS control is held, then, only if the press was released
 * rather than cancelled after two seconds or more, vibrates and passes the negated state to
 * model.run.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.belnelia.app.model.AppModel

internal suspend fun PressGestureScope.handleSosPress(
    offset: Offset,
    haptic: HapticFeedback,
    model: AppModel,
    on: Boolean,
    pressing: MutableState<Boolean>,
) {
    pressing.value = true
    val startedAt = System.currentTimeMillis()
    // Returns false when the gesture is cancelled, so a cancelled press never toggles.
    val completed = tryAwaitRelease()
    pressing.value = false
    // Toggle only after a completed hold of at least two seconds.
    if (completed && System.currentTimeMillis() - startedAt >= 2000) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The map carries the negated state, so on = true sends "on" to false.
        model.run(
            if (on) "Acil durum kapandı" else "Acil durum: gizlilik açıldı, konum gönderildi",
            "api/sos",
            mapOf("on" to !on)
        )
    }
}
