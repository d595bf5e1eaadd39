/*
 * Holds one tool entry's icon, label and click action, plus an on flag and colors that default to
 * Theme.lime and white.
 */
package com.belnelia.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class Tool(
    val icon: ImageVector,
    val label: String,
    val on: Boolean = false,
    val onColor: Color = Theme.lime,
    val tint: Color = Color.White,
    val action: () -> Unit,
)
