/*
 * Shows the panel's clips (api/clips) in a two-column grid of ClipItem cards. A tap sets the
 * playing state and opens the clip's mp4 in a dialog player (a VideoView that sends the panel
 * token); a long press sets the deleting state, which asks first, deletes and reloads the list.
 */
package com.belnelia.app.ui

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.objects
import org.json.JSONArray
import org.json.JSONObject

/** Panelde kaydedilen klipler: izle, uzun basınca sil. */
@Composable
fun ClipsPage(model: AppModel) {
    // Holds null only until the first fetch finishes, which is why the early return below draws
    // nothing while loading. A failed request, or a response that is not a JSON array, ends up as
    // an empty list after the toast, so the page then shows the empty-state text.
    var clips by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Bumping this counter restarts the LaunchedEffect keyed on it, so the whole clip list is
    // fetched again.
    var reload by remember { mutableIntStateOf(0) }
    // Both states are typed Any? and handed to ClipItem. They are read back below with casts:
    // playing must hold a JSONObject and deleting a String id, and any other value opens no
    // dialog.
    val playing = remember { mutableStateOf<Any?>(null) }
    val deleting = remember { mutableStateOf<Any?>(null) }
    val launch = rememberLaunch()
    LaunchedEffect(reload) {
        clips = runCatching { (model.getJSON("api/clips") as? JSONArray)?.objects() }
            .onFailure { model.show(it.message ?: "Klipler alınamadı", true) }.getOrNull().orEmpty()
    }
    // Nothing is composed until the first load has produced a list, not even the empty-state text.
    val list = clips ?: return
    // The grid below is still composed when the list is empty; it simply has zero cells.
    if (list.isEmpty()) Text("Henüz klip yok", Modifier.padding(24.dp), color = Theme.ink2, style = Type.subhead)
    // The value ClipItem returns is called for each cell with the grid scope and the cell index.
    val item = ClipItem(list, deleting, playing, model)
    LazyVerticalGrid(
        GridCells.Fixed(2), contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each cell is keyed by the clip's id so cells keep their identity across reloads. Lazy
        // grid keys must be unique, so the ids are expected to be distinct, including the empty
        // string that optString gives for a missing id.
        items(list.size, key = { list[it].optString("id") }) { i -> item(this, i) }
    }
    (playing.value as? JSONObject)?.let { ClipPlayer(model, it) { playing.value = null } }
    (deleting.value as? String)?.let { id ->
        ConfirmDialog("Klip silinsin mi?", "Sil", true, { deleting.value = null }) {
            // Deletion runs in the page's coroutine scope, so the dialog callback returns at once.
            launch {
                runCatching { model.delete("api/clips/$id") }.onFailure { model.show(it.message ?: "Silinemedi", true) }
                // The counter is bumped whether or not the delete succeeded, so the grid always
                // shows the panel's current list afterwards.
                reload++
            }
        }
    }
}

/** Klibi panel token'ıyla akıtan oynatıcı penceresi. */
@Composable
private fun ClipPlayer(model: AppModel, clip: JSONObject, onDismiss: () -> Unit) {
    // Without a client there is no base URL or token, so no dialog is shown even though the
    // playing state stays set.
    val c = model.client ?: return
    Dialog(onDismiss) {
        Column(Modifier.card(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.End) {
            AndroidView(
                { ctx ->
                    VideoView(ctx).apply {
                        // The MediaController supplies the play, pause and seek bar attached to
                        // the VideoView.
                        setMediaController(MediaController(ctx))
                        // Returning true marks the error as handled, so VideoView does not show
                        // its own error dialog on top of the toast.
                        setOnErrorListener { _, _, _ -> model.show("Klip oynatılamadı", true); true }
                        // The header map travels with the media request, so the panel receives the
                        // same bearer token the other API calls use.
                        setVideoURI(Uri.parse(c.url("api/clips/${clip.optString("id")}.mp4").toString()),
                            mapOf("Authorization" to "Bearer ${c.token}"))
                        // start() is called right after the URI is set; VideoView prepares in the
                        // background and begins playing once ready.
                        start()
                    }
                },
                Modifier.fillMaxWidth().aspectRatio(16 / 9f), onRelease = { it.stopPlayback() },
            )
            // A clip with no title or an empty title is labelled "Klip".
            Text(clip.optString("title").ifEmpty { "Klip" }, Modifier.fillMaxWidth(), color = Theme.ink,
                style = Type.headline.copy(fontWeight = FontWeight.SemiBold))
            SmallButton("Kapat", onClick = onDismiss)
        }
    }
}
