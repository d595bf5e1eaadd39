/*
 * Posts a camera choice; success marks it current and shows it, while any failure shows an error.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableState
import com.belnelia.app.model.AppModel

suspend fun sourcesSheetPostCam(model: AppModel, name: String, obsCurrent: MutableState<String?>) {
    runCatching {
        model.post("api/cams", mapOf("name" to name))
    }.onSuccess {
        obsCurrent.value = name
        // Stripping first keeps the prefix from appearing twice.
        model.show("Kamera: " + name.removePrefix("Kamera: "))
    }.onFailure {
        model.show(it.message ?: "Olmadı", true)
    }
}
