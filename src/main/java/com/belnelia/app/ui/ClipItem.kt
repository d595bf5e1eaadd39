/*
 * Renders one clip card in a lazy grid from a list of JSON clip records. The class holds the list
 * and two shared mutable states. Each call to invoke reads the record at an index and draws a
 * thumbnail, an optional duration badge, a title and an optional timestamp. Tapping a card stores
 * the whole record in the playing state. A long press stores only its id in the deleting state, so
 * whatever observes those states decides what happens next.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the grid data and the two click-target states for all cards, so one instance serves every
 * index.
 */
class ClipItem(
    private val items: List<Any?>,
    private val deleting: MutableState<Any?>,
    private val playing: MutableState<Any?>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each entry must be a JSONObject and the index must lie within items, otherwise this call
        // throws.
        val item = items.get(index) as JSONObject
        val id = item.optString("id")
        // Stagger is capped at 8, so index 3 gets 3 while index 12 also gets 8.
        Column(
            modifier =
                Modifier.appear(index = index.coerceAtMost(8))
                    .clip(RoundedCornerShape(18.dp))
                    .background(color = Theme.card)
                    .combinedClickable(
                        onClick = { playing.value = item },
                        onLongClick = { deleting.value = id },
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // The thumbnail is fetched by clip id and sized to a 16:9 box that spans the full
                // card width.
                AuthImage(
                    model = model,
                    path = "api/clips/$id.jpg",
                    modifier = Modifier.fillMaxWidth().aspectRatio(ratio = 16 / 9f),
                )
                if (item.has("dur")) {
                    // The duration is truncated, not rounded, so 4.9 shows as "4 sn". A
                    // non-numeric value reads as NaN and shows 0.
                    Text(
                        text = "${item.optDouble("dur").toInt()} sn",
                        modifier =
                            Modifier.align(alignment = Alignment.BottomEnd)
                                .padding(all = 6.dp)
                                .background(
                                    color = Color.Black.copy(alpha = 0.6f),
                                    shape = RoundedCornerShape(percent = 50),
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        style = Type.caption2.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
            Column(
                modifier = Modifier.padding(all = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // optString yields an empty string when the title is missing, which then falls
                // back to "Klip".
                Text(
                    text = item.optString("title").ifEmpty { "Klip" },
                    color = Theme.ink,
                    style = Type.subhead.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (item.has("t")) {
                    // The value is read as milliseconds since the epoch and formatted with TR.
                    Text(
                        text =
                            SimpleDateFormat("d MMM HH:mm", TR)
                                .format(Date(item.optLong("t"))),
                        color = Theme.ink2,
                        style = Type.caption,
                    )
                }
            }
        }
    }
}
