/*
 * Creates a camera guest from the typed name. On success it clears the field and triggers a
 * reload, and on failure it shows the error.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnelia.app.model.AppModel

internal suspend fun addCameraSource(newName: MutableState<String>, brand: MutableState<String>, model: AppModel, reload: MutableIntState, busy: MutableState<Boolean>) {
    // A blank or whitespace-only name becomes the brand followed by " kamera".
    val name = newName.value.trim().ifEmpty { "${brand.value} kamera" }
    runCatching { model.post("api/guests", mapOf("name" to name, "kind" to "camera")) }
        .onSuccess { newName.value = ""; reload.intValue += 1; model.show("Kamera adresi oluşturuldu") }
        .onFailure { model.show(it.message ?: "Olmadı", true) }
    // Reset after either outcome, so the busy flag always clears.
    busy.value = false
}
