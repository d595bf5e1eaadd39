/*
 * Bottom sheet with every OBS scene of the panel state, the current one marked. A pick switches the
 * scene and closes the sheet half a second later, so the new mark shows first. Kokpit and the
 * stream screen both open it.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel

/** OBS'teki tüm sahneler; seçilen sahneye geçer, ardından kapanır. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScenesSheet(model: AppModel, onDismiss: () -> Unit) {
    // Launched outside the sheet's content, so the delayed dismiss outlives a recomposed sheet.
    val launch = rememberLaunch()
    ModalBottomSheet(onDismiss, containerColor = Theme.card) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Sahneler", style = Type.title3)
            val scenes = model.state?.scenes.orEmpty()
            if (scenes.isEmpty()) Text("OBS bağlı değil ya da sahne yok", color = Theme.ink2, style = Type.subhead)
            scenes.forEach { name ->
                val on = name == model.state?.scene
                Row(
                    Modifier.fillMaxWidth().semantics { selected = on }
                        .pressable(scale = 0.97f) { model.scene(name); launch { scenesSheetDismissDelay(onDismiss) } }
                        .background(if (on) Theme.lime else Theme.bg, RoundedCornerShape(16.dp))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(name, Modifier.weight(1f), color = Theme.ink, style = Type.headline)
                    if (on) Icon(Icons.Filled.Check, null, tint = Theme.ink)
                }
            }
        }
    }
}
