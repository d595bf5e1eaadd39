/*
 * Renders one stream session, held as a JSONObject, as a card in a lazy list. The item at the
 * given index supplies the start and end times, a disconnect count and four per-session totals.
 * The card shows the date, the start time and the duration on the first row, and four stat pills
 * below it.
 */
package com.belnelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

// Geçmiş listesinde tek bir yayın oturumunun kartı.
class SessionItemContent(private val items: List<JSONObject>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within the bounds of items, since list access throws otherwise.
        val session = items[index]
        val startMs = ms(session, "start")
        // A missing or non-numeric end falls back to the start value, as does a NaN, so the
        // duration comes out as zero.
        val endMs = session.optDouble("end", startMs).let { if (it.isNaN()) startMs else it }
        // The division is truncated: a 5,430,000 ms span gives 90.5, then 90 minutes, shown as "1
        // sa 30 dk".
        val durationMin = ((endMs - startMs) / 60_000.0).toInt()
        // giriş animasyonunun gecikmesi en fazla 8 öğeyle sınırlı
        Column(Modifier.appear(index.coerceAtMost(8)).card(),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes the free width, which pushes the disconnect badge to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(SimpleDateFormat("EEEE, d MMMM", TR).format(Date(startMs.toLong())).replaceFirstChar { it.titlecase(TR) },
                        style = Type.headline, color = Theme.ink)
                    Text(SimpleDateFormat("HH:mm", TR).format(Date(startMs.toLong())) +
                            " · ${durationMin / 60} sa ${durationMin % 60} dk",
                        style = Type.caption, color = Theme.ink2)
                }
                // optInt returns 0 for a missing key, so sessions without the field show no badge.
                val drops = session.optInt("drops")
                if (drops > 0) {
                    Icon(Icons.Filled.WifiOff, null, Modifier.size(14.dp), tint = Theme.brb)
                    Text("$drops kopma", style = Type.caption.copy(fontWeight = FontWeight.Bold),
                        color = Theme.brb, modifier = Modifier.padding(start = 4.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill(Icons.Filled.Visibility, "${session.optInt("peakViewers")}", "zirve", Modifier.weight(1f))
                Pill(Icons.Filled.PersonAdd, "${session.optInt("follows")}", "takip", Modifier.weight(1f))
                // Subs and gifts are summed into a single pill.
                Pill(Icons.Filled.Star, "${session.optInt("subs") + session.optInt("gifts")}", "abone", Modifier.weight(1f))
                Pill(Icons.Filled.Speed, "${session.optInt("avgKbps")}", "kbps", Modifier.weight(1f))
            }
        }
    }
}
