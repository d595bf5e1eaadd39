/*
 * Forwards the landscape flag to the stream engine's orientation only once the camera-ready state
 * is true.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableState
import com.belnelia.app.model.StreamEngine

internal suspend fun applyCameraOrientation(engine: StreamEngine, isLandscape: Boolean, camOk: MutableState<Boolean>) {
    if (camOk.value) {
        // Kamera hazirken yonu motora uygula; hazir degilken setOrientation cagrilmaz.
        engine.setOrientation(isLandscape)
    }
}
