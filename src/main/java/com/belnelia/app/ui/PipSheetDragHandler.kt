/*
 * Moves a style's x and y by drag, converting each pixel offset to a fraction of the given size
 * and sending every step, and the final style at drag end, to the engine.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belnelia.app.model.StreamEngine
import com.belnelia.app.model.pip.PipStyle

class PipSheetDragHandler(
    private val engine: StreamEngine,
    private val drag: MutableState<PipStyle>,
    private val wPx: Float,
    private val hPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                engine.updatePipStyle(drag.value)
            }
        ) { change, offset ->
            change.consume()
            val st = drag.value
            // Kept within 0.05 to 0.95; for example x 0.5 plus 100 px over 400 px gives 0.75,
            // while 0.9 plus the same gives 0.95.
            val nx = (st.x + offset.x / wPx).coerceIn(0.05f, 0.95f)
            val ny = (st.y + offset.y / hPx).coerceIn(0.05f, 0.95f)
            drag.value = st.copy(x = nx, y = ny)
            engine.updatePipStyle(drag.value)
        }
    }
}
