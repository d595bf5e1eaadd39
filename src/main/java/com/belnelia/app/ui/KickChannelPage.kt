/*
 * Reads the Kick stream title and category from the panel (api/kickapi/channel), lets both be
 * edited and posts them back on save; failures show as error toasts.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import org.json.JSONObject

/** Kick yayın başlığı ve kategorisi. */
@Composable
fun KickChannelPage(model: AppModel) {
    // Both fields start empty and are filled once the fetch returns. Text typed before the fetch
    // returns is overwritten by the fetched values.
    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // The hard cast makes a non-object response throw; runCatching shows it as a toast and the
        // fields stay empty. optString turns a missing key into an empty string.
        runCatching { model.getJSON("api/kickapi/channel") as JSONObject }
            .onSuccess { title = it.optString("title"); category = it.optString("category") }
            .onFailure { model.show(it.message ?: "Kanal bilgisi alınamadı", true) }
    }
    // One modifier instance is shared by both fields so they look the same.
    val field = Modifier.fillMaxWidth().background(Theme.bg, RoundedCornerShape(12.dp)).padding(14.dp)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Edits stay only in local state until Kaydet is pressed; nothing is sent while typing.
        SettingsGroup("Başlık") { PlainField(title, { title = it }, "Yayın başlığı", field) }
        SettingsGroup("Kategori", "Kick'te görünen kategori adı, ör. IRL ya da Just Chatting.") {
            PlainField(category, { category = it }, "Kategori", field)
        }
        PrimaryButton("Kaydet") {
            // Sends whatever the fields hold at that moment, including empty strings if the load
            // had failed, along with the success message for model.run.
            model.run("Kick bilgisi kaydedildi", "api/kickapi/channel", mapOf("title" to title, "category" to category))
        }
    }
}
