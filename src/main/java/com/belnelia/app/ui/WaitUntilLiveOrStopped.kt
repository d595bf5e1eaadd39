/*
 * Suspends, polling every 500 ms, until the engine is live or its phase is FAILED or IDLE.
 */
package com.belnelia.app.ui

import com.belnelia.app.model.StreamEngine
import kotlinx.coroutines.delay

internal suspend fun waitUntilLiveOrStopped(engine: StreamEngine) {
    while (!engine.isLive() && engine.phase != StreamEngine.Phase.FAILED && engine.phase != StreamEngine.Phase.IDLE) delay(500)
}
