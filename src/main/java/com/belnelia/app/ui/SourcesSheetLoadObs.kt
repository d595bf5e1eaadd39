/*
 * Fills the shared camera list and current camera from the model's cams reply; a failed call or a
 * reply that is not an object leaves both states unchanged.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableState
import com.belnelia.app.model.AppModel
import org.json.JSONObject

suspend fun sourcesSheetLoadObs(
    model: AppModel,
    obsCams: MutableState<List<String>>,
    obsCurrent: MutableState<String?>,
) {
    runCatching { model.getJSON("api/cams") as? JSONObject }.getOrNull()?.let { j ->
        // Missing arrays are treated as empty
        fun arr(k: String): List<String> =
            j.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

        val cams = arr("cams")
        val add = arr("available")
            .filter { it.startsWith("Kamera: ") && !cams.contains(it) }
        obsCams.value = cams + add
        // An absent or empty current value becomes null.
        obsCurrent.value = j.optString("current").ifEmpty { null }
    }
}
