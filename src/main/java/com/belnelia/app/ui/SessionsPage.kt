/*
 * Lists the stream sessions of the last 30 days (the sessions of api/stats?days=30), newest first,
 * one SessionItemContent card each; a short text when there are none.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.objects
import org.json.JSONObject

/** Son 30 günün yayın oturumları. */
@Composable
fun SessionsPage(model: AppModel) {
    // Null means the fetch has not finished yet; the effect below always replaces it with a list,
    // which is empty when the request fails or the reply has no "sessions" array.
    var sessions by remember { mutableStateOf<List<JSONObject>?>(null) }
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition. Any failure shows its message, or the
        // fallback text, and leaves an empty list so the empty-state text appears. Sorting by
        // ms(it, "start") descending puts the latest start first.
        sessions = runCatching {
            (model.getJSON("api/stats?days=30") as? JSONObject)?.optJSONArray("sessions")?.objects()
                ?.sortedByDescending { ms(it, "start") }
        }.onFailure { model.show(it.message ?: "Geçmiş alınamadı", true) }.getOrNull().orEmpty()
    }
    // While loading, the page draws nothing at all.
    val list = sessions ?: return
    if (list.isEmpty()) Text("Son 30 günde yayın yok", Modifier.padding(24.dp), color = Theme.ink2, style = Type.subhead)
    // Built from the same sorted list the LazyColumn counts, so index i in Content(i) points at
    // the matching session.
    val item = SessionItemContent(list)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items(list.size) { i -> with(item) { Content(i) } }
    }
}
