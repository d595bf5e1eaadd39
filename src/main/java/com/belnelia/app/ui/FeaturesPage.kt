/*
 * On/off switches for the app's feature groups, kept in the panel settings as
 * settings.features {key: bool} (absent means on). Read from api/settings, again whenever the
 * panel reports new settings (model.settingsRev); each flip is posted at once.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import org.json.JSONObject

/**
 * The order of this list is the order of the rows. Each key must match the key used under
 * settings.features on the panel.
 */
private val FEATURES = listOf(
    Feature("irl", "IRL", "Konum, harita, rota ve SOS"),
    Feature("helpers", "Yardımcılar", "Otomatik sahne geçişi ve yayın uyarıları"),
    Feature("fun", "Eğlence", "İzleyici etkileşimleri, ses ve görsel efektler"),
    Feature("chat", "Chat", "Sohbet akışı ve mesaj gönderme"),
)

/** Özellik gruplarını panel ayarlarında açıp kapatır. */
@Composable
fun FeaturesPage(model: AppModel) {
    // Stays null until the first successful read. While it is null every row shows as on and both
    // the row and its switch are disabled.
    var on by remember { mutableStateOf<Map<String, Boolean>?>(null) }
    val launch = rememberLaunch()
    // Keyed on settingsRev, so the read runs on entry and again on every new settings revision,
    // which overwrites any local state.
    LaunchedEffect(model.settingsRev) {
        // The hard cast throws on a non-object response; runCatching turns that into the failure
        // toast. A missing "features" object becomes empty, so every key defaults to true. For
        // example {"features":{"chat":false}} gives irl, helpers and fun on and chat off.
        runCatching { (model.getJSON("api/settings") as JSONObject).optJSONObject("features") ?: JSONObject() }
            .onSuccess { f -> on = FEATURES.associate { it.key to f.optBoolean(it.key, true) } }
            .onFailure { model.show(it.message ?: "Ayarlar alınamadı", true) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup("Aç / kapat", "Kapalı özellikler panelde ve uygulamada gizlenir.") {
            FEATURES.forEach { f ->
                val v = on?.get(f.key) ?: true
                // The whole row is the toggle target, so tapping the label flips the feature as
                // well.
                Row(
                    Modifier.toggleable(v, enabled = on != null, role = Role.Switch) { n ->
                        on = on.orEmpty() + (f.key to n)
                        launch {
                            // Only the one flipped key is sent, nested under "features".
                            runCatching { model.post("api/settings", mapOf("features" to mapOf(f.key to n))) }.onFailure {
                                // On failure the row is set back to !n; since n is always the
                                // opposite of the shown value v, this restores the value from
                                // before the tap.
                                on = on.orEmpty() + (f.key to !n)
                                model.show(it.message ?: "Kaydedilemedi", true)
                            }
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(f.title, color = Theme.ink, style = Type.body.copy(fontWeight = FontWeight.SemiBold))
                        Text(f.detail, color = Theme.ink2, style = Type.caption)
                    }
                    // onCheckedChange is null because the row's toggleable handles the tap; the
                    // Switch only draws the state.
                    Switch(v, null, enabled = on != null)
                }
            }
        }
    }
}
