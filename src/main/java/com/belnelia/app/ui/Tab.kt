/*
 * Lists the navigation tabs, each pairing a display label with an outlined icon and a filled
 * counterpart named iconOn.
 */
package com.belnelia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle as FilledAccountCircle
import androidx.compose.material.icons.filled.LocationOn as FilledLocationOn
import androidx.compose.material.icons.filled.Speed as FilledSpeed
import androidx.compose.material.icons.filled.Videocam as FilledVideocam
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector, val iconOn: ImageVector) {
    /**
     * The filled icons come from aliased imports because the outlined and filled icons share
     * simple names; entries and ordinals follow declaration order, with KOKPIT first.
     */
    KOKPIT("Kokpit", Icons.Outlined.Speed, Icons.Filled.FilledSpeed),
    YAYIN("Yayın", Icons.Outlined.Videocam, Icons.Filled.FilledVideocam),
    KONUM("Konum", Icons.Outlined.LocationOn, Icons.Filled.FilledLocationOn),
    PROFIL("Profil", Icons.Outlined.AccountCircle, Icons.Filled.FilledAccountCircle),
}
