/*
 * Posts a camera choice; success marks it current and shows it, while any failure, including a
 * reply that is not a JSONObject, shows an error.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableState
import com.belnelia.app.model.AppModel
import org.json.JSONObject

suspend fun sourcesSheetPostCam(model: AppModel, name: String, obsCurrent: MutableState<String?>) {
    runCatching {
        model.post("api/cams", mapOf("name" to name)) as JSONObject
    }.onSuccess {
        obsCurrent.value = name
        // Stripping first keeps the prefix from appearing twice.
        model.show("Kamera: " + name.removePrefix("Kamera: "))
    }.onFailure {
        model.show(it.message ?: "Olmadı", true)
    }
}
