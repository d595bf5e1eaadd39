/*
 * Shows the panel this phone is paired with: its host and channel, whether the event stream is
 * connected or the last error, the cloud address, the switch that keeps sending the location when
 * not live, and unpairing behind a confirmation.
 */
package com.belnelia.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel

@Composable
fun PanelConnectionPage(model: AppModel) {
    // Modelin getter'ı Compose durumu değil; anahtarın değeri burada tutulur.
    var whenNotLive by remember { mutableStateOf(model.sendLocationWhenNotLive) }
    var cloud by remember { mutableStateOf(model.cloudUrl) }
    var confirm by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup("Panel") {
            Info("Adres", model.panelUrl?.let { Uri.parse(it).host } ?: "—")
            Info("Kanal", model.channel ?: "—")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(if (model.connected) Theme.green else Theme.brb, CircleShape))
                Text(
                    if (model.connected) "Bağlı" else model.connectionError ?: "Bağlanıyor…",
                    Modifier.padding(start = 8.dp), color = if (model.connected) Theme.okText else Theme.ink,
                    style = Type.subhead.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        SettingsGroup("Bulut adresi", "Kick girişi bu adres üzerinden yapılır.") {
            PlainField(cloud, { cloud = it; model.cloudUrl = it }, "https://…",
                Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(14.dp))
        }
        SettingsGroup("Konum", "Kapalıyken konum yalnız yayındayken gönderilir.") {
            SwitchRow("Canlı değilken de konum gönder", whenNotLive) {
                whenNotLive = it
                model.setSendLocationWhenNotLive(it)
                model.updateLocationRunning()
            }
        }
        PrimaryButton("Eşlemeyi kaldır", fill = Theme.card, textColor = Theme.live, border = true) { confirm = true }
    }
    if (confirm) ConfirmDialog("Panel eşlemesi kaldırılsın mı?", "Kaldır", true, { confirm = false }) { model.unpair() }
}

@Composable
private fun Info(label: String, value: String) {
    Row {
        Text(label, Modifier.weight(1f), color = Theme.ink2, style = Type.subhead)
        Text(value, color = Theme.ink, style = Type.subhead.copy(fontWeight = FontWeight.SemiBold))
    }
}
