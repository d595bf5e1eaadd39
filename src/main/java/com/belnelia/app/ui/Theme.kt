/*
 * Holds the shared palette colors and a corner radius as fixed values in one object.
 */
package com.belnelia.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object Theme {
    val bg = Color(0xFFF3F2EF); val card = Color.White; val ink = Color(0xFF121214)
    val ink2 = Color(0xFF6B6F76)
    /**
     * line is black at 6 percent opacity.
     */
    val line = Color.Black.copy(alpha = 0.06f); val lime = Color(0xFFC6FF3D)
    val live = Color(0xFFFF3B30); val brb = Color(0xFFFF9E0A)
    val green = Color(0xFF34C759); val okText = Color(0xFF339E1A)
    val radius = 26.dp
}
