/*
 * Replaces the shared drag state with a style the drag handler then reads.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableState
import com.belnelia.app.model.pip.PipStyle

fun pipSheetApplyDragStyle(style: PipStyle, drag: MutableState<PipStyle>) {
    drag.value = style
}
