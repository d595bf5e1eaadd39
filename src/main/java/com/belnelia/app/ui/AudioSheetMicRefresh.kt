/*
 * Refreshes the engine's microphone list every three seconds until its coroutine is cancelled.
 */
package com.belnelia.app.ui

import com.belnelia.app.model.StreamEngine
import kotlinx.coroutines.delay

suspend fun audioSheetMicRefresh(engine: StreamEngine): Nothing {
    while (true) {
        engine.refreshMics()
        delay(3000)
    }
}
