/*
 * Edits the phone stream settings kept in Store.streamPrefs: the protocol asked of the panel,
 * quality and bitrate overrides of the panel's target ("Panel" keeps the panel's), adaptive
 * bitrate and orientation. Every pick is saved at once.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.StreamPrefs

/** Telefondan yayın ayarları. */
@Composable
fun StreamSettingsPage(model: AppModel) {
    // remember has no keys, so model.store.streamPrefs is read only when the page first enters
    // composition; after that the page shows p, and only set changes it.
    var p by remember { mutableStateOf(model.store.streamPrefs) }
    // set writes the local state first, so the page redraws with the new pick, and then saves the
    // same value to the store. Each Seg passes back a copy of p with one field changed, so the
    // other fields keep their values.
    val set = { n: StreamPrefs -> p = n; model.store.streamPrefs = n }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsGroup("Bağlantı", "SRTLA, telefonun bütün ağlarını (Wi-Fi + mobil) birlikte kullanır.") {
            // Seg takes (value, label) pairs. Each protocol in StreamPrefs.PROTOS is stored as it
            // is and shown upper-cased with TR.
            Seg("Protokol", StreamPrefs.PROTOS.map { it to it.uppercase(TR) }, p.proto) { set(p.copy(proto = it)) }
        }
        SettingsGroup("Görüntü", "\"Panel\" seçiliyse panelin verdiği hedef kullanılır.") {
            // The explicit Pair<String?, String> type lets the null "Panel" entry, which means no
            // override, sit in the same list as the quality keys. Each quality key is also its own
            // label.
            Seg("Kalite", listOf<Pair<String?, String>>(null to "Panel") + StreamPrefs.QUALITIES.keys.map { it to it }, p.quality) {
                set(p.copy(quality = it))
            }
            // Values are in kbps and labels are in Mbps: 2500 is shown as "2,5" and ends up as
            // 2_500_000 bit/s in the target. null keeps the panel's bitrate.
            Seg("Bit hızı", listOf(null to "Panel", 2500 to "2,5", 4000 to "4", 6000 to "6", 8000 to "8 Mbps"), p.bitrateKbps) {
                set(p.copy(bitrateKbps = it))
            }
        }
        SettingsGroup("Yayın sırasında", "Uyarlamalı bit hızı, bağlantı zorlanınca kaliteyi düşürür, açılınca geri yükseltir.") {
            Seg("Uyarlamalı bit hızı", listOf(true to "Açık", false to "Kapalı"), p.adaptive) { set(p.copy(adaptive = it)) }
            // true is landscape ("Yatay") and false is portrait ("Dikey").
            Seg("Yön", listOf(true to "Yatay", false to "Dikey"), p.landscape) { set(p.copy(landscape = it)) }
        }
    }
}
