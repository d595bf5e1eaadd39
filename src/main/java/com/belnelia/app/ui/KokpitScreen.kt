/*
 * Shows the cockpit tab: a banner while the panel connection is down, the OBS and stream state,
 * buttons for the live/low/brb scenes plus a sheet of every OBS scene, the SOS control that must be
 * held for two seconds, and the chat with a send field. Everything reads model.state and
 * model.chat, so each SSE event redraws it.
 */
package com.belnelia.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.ChatMessage
import com.belnelia.app.model.PanelState
import java.util.Locale

/**
 * Every section reads the nullable state s. Before the first state arrives, flags show as off and
 * numbers show as an em dash.
 */
@Composable
fun KokpitScreen(model: AppModel) {
    val s = model.state
    // Controls the all-scenes sheet; it is composed after the column so it draws above the
    // scrolling content.
    var sheet by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Theme.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Falls back to "Belnelia" as the title while the channel name is unknown.
        ScreenHeader(model.channel?.let { "kick.com/$it" } ?: "Belnelia", "Kokpit", Modifier.appear(0)) {
            // The dot pulses only while s.streaming is true; a missing state counts as not
            // streaming.
            PulseDot(Theme.live, s?.streaming == true)
        }
        // Bağlantı koptuğunda son hata ile birlikte uyarı şeridi.
        if (!model.connected) Row(Modifier.appear(1).card(14.dp, Theme.brb.copy(alpha = 0.15f)), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Filled.CloudOff, Theme.brb, Theme.card, 34.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text("Panele bağlanılıyor…", color = Theme.ink, style = Type.headline)
                model.connectionError?.let { Text(it, color = Theme.ink2, style = Type.caption) }
            }
        }
        StatusCard(s)
        Column(Modifier.appear(3), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Sahne")
            Row(Modifier.card(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Boş adlı sahne (panelde tanımsız) düğme olmaz.
                listOf(model.scenes.live to Theme.live, model.scenes.low to Theme.brb, model.scenes.brb to Theme.ink2)
                    .filter { it.first.isNotBlank() }.forEach { (name, c) ->
                        val on = name == s?.scene
                        // A scene is highlighted when its name equals the current s.scene;
                        // selected semantics report the same state to accessibility services. A
                        // tap asks model.scene to switch.
                        Column(
                            Modifier.weight(1f).semantics { selected = on }.pressable { model.scene(name) }
                                .background(if (on) Theme.lime else Theme.bg, RoundedCornerShape(18.dp))
                                .padding(vertical = 14.dp, horizontal = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The dot colour marks the role (live, low, brb), whatever the scene
                            // is named.
                            Box(Modifier.size(8.dp).background(c, CircleShape))
                            Text(name, color = Theme.ink, style = Type.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
            }
            SmallButton("Tüm sahneler", Theme.ink) { sheet = true }
        }
        // SOS counts as off until a state with sos == true arrives.
        SosCard(model, s?.sos == true)
        ChatCard(model)
    }
    // The sheet clears the flag through its dismiss callback.
    if (sheet) ScenesSheet(model) { sheet = false }
}

/**
 * Each value falls back to a neutral text or an em dash when s is null.
 */
@Composable
private fun StatusCard(s: PanelState?) {
    val live = s?.streaming == true
    // Çevrimdışı beslemenin kbps'i 0 gelir; o zaman "—" gösterilir.
    val feed = s?.phoneFeed?.takeIf { it.online }
    Column(Modifier.appear(2).card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PulseDot(Theme.live, live)
            Text(
                if (live) "YAYINDA" else "Yayında değil", Modifier.padding(start = 6.dp).weight(1f),
                color = if (live) Theme.live else Theme.ink, style = Type.title3
            )
            // The s!! cannot throw here, because live is only true when s is non-null.
            if (live) Text(duration(s!!.durationMs), color = Theme.ink, style = Type.headline)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // toInt truncates, so 12.9 viewers shows as 12.
            Pill(Icons.Filled.Visibility, s?.viewers?.toInt()?.toString() ?: "—", "izleyici", Modifier.weight(1f))
            Pill(Icons.Filled.Speed, feed?.kbps?.toInt()?.toString() ?: "—", "kbps", Modifier.weight(1f))
            Pill(Icons.Filled.NetworkCheck, feed?.rttMs?.let { "${it.toInt()} ms" } ?: "—", "RTT", Modifier.weight(1f))
        }
        val obs = s?.obsConnected == true
        // A disconnected OBS uses the live (alarm) colour, while a disconnected Kick uses muted
        // ink.
        StatusRow(Icons.Filled.DesktopWindows, "OBS", if (obs) "bağlı" else "bağlı değil", if (obs) Theme.green else Theme.live)
        StatusRow(Icons.Filled.Layers, "Sahne", s?.scene ?: "—", Theme.ink)
        val kick = s?.kickConnected == true
        StatusRow(Icons.Filled.LiveTv, "Kick", if (kick) "bağlı" else "bağlı değil", if (kick) Theme.green else Theme.ink2)
        // Privacy on uses the brb colour as a warning; off is muted.
        StatusRow(Icons.Filled.Shield, "Gizlilik", if (s?.privacy == true) "açık" else "kapalı", if (s?.privacy == true) Theme.brb else Theme.ink2)
        StatusRow(Icons.Filled.SwapHoriz, "Otomatik geçiş", if (s?.autoEnabled == true) "açık" else "kapalı", if (s?.autoEnabled == true) Theme.green else Theme.ink2)
    }
}

/**
 * The icon badge uses the value colour at 12% alpha as its background.
 */
@Composable
private fun StatusRow(icon: ImageVector, label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, color, color.copy(alpha = 0.12f), 32.dp)
        Text(label, Modifier.padding(start = 12.dp).weight(1f), color = Theme.ink2, style = Type.subhead)
        Text(value, color = Theme.ink, style = Type.subhead.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** 2 sn basılı tutulunca SOS'u açar/kapatır; basılıyken şerit dolar. */
@Composable
private fun SosCard(model: AppModel, on: Boolean) {
    // Passed to handleSosPress together with the pressing state; the fill bar and caption react to
    // changes made there.
    val haptic = LocalHapticFeedback.current
    val pressing = remember { mutableStateOf(false) }
    // While pressed, p climbs from 0 to 1 linearly over 2000 ms; on release it falls back over 200
    // ms. After one second of holding, p is 0.5 and the red fill covers half the card's width.
    val p by animateFloatAsState(
        if (pressing.value) 1f else 0f, tween(if (pressing.value) 2000 else 200, easing = LinearEasing), label = "sos"
    )
    val fg = if (on) Color.White else Theme.ink
    // pointerInput is keyed on on, so the gesture detector restarts with the new SOS state;
    // otherwise the press handler would keep the old value.
    Row(
        Modifier.appear(4).card(color = if (on) Theme.live else Theme.card)
            .drawBehind { drawRect(Theme.live.copy(alpha = 0.3f), size = Size(size.width * p, size.height)) }
            .pointerInput(on) { detectTapGestures(onPress = { handleSosPress(it, haptic, model, on, pressing) }) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon colours swap when SOS is on, matching the card turning live-red.
        IconBadge(Icons.Filled.Sos, if (on) Theme.live else Color.White, if (on) Color.White else Theme.live)
        Column(Modifier.padding(start = 14.dp)) {
            Text(if (on) "SOS açık" else "SOS", color = fg, style = Type.headline)
            Text(
                when {
                    // While the card is held, the pressing caption takes priority over both the on
                    // and off captions.
                    pressing.value -> "Bırakma… 2 saniye basılı tut"
                    on -> "Kapatmak için 2 sn basılı tut"
                    else -> "Gizlilik açılır, konum gönderilir · 2 sn basılı tut"
                }, color = fg.copy(alpha = 0.7f), style = Type.caption
            )
        }
    }
}

/**
 * Holds the text field content and the list scroll state for the chat.
 */
@Composable
private fun ChatCard(model: AppModel) {
    val launch = rememberLaunch()
    var text by remember { mutableStateOf("") }
    val list = rememberLazyListState()
    // En yeni mesaj altta: her yeni mesajda sona kaydırılır.
    LaunchedEffect(model.chat.lastOrNull()?.id) { if (model.chat.isNotEmpty()) list.scrollToItem(model.chat.size - 1) }
    Column(Modifier.appear(5), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Sohbet")
        Column(Modifier.card(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no messages, the placeholder replaces the list.
            if (model.chat.isEmpty()) Text("Henüz mesaj yok", color = Theme.ink2, style = Type.subhead)
            else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 280.dp), list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Items have no key, so rows are matched by position.
                items(model.chat) { ChatRow(it) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlainField(
                    text, { text = it }, "Mesaj yaz…",
                    Modifier.weight(1f).background(Theme.bg, RoundedCornerShape(50)).padding(horizontal = 16.dp, vertical = 12.dp)
                )
                Box(
                    Modifier.padding(start = 8.dp).size(44.dp).background(Theme.ink, CircleShape)
                        .pressable { launch { if (model.sendChat(text)) text = "" } },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Filled.Send, "Gönder", Modifier.size(20.dp), tint = Color.White) }
            }
        }
    }
}

@Composable
private fun ChatRow(m: ChatMessage) {
    Text(buildAnnotatedString {
        withStyle(SpanStyle(color = Theme.ink2, fontSize = 10.sp, fontWeight = FontWeight.Bold)) {
            // A missing platform shows as KICK. Locale.ROOT keeps "kick" from becoming "KİCK"
            // under a Turkish locale.
            append((m.platform ?: "kick").uppercase(Locale.ROOT) + "  ")
        }
        // The user name is coloured from the message's colour string through hexColor; a missing
        // name shows as "?".
        withStyle(SpanStyle(color = hexColor(m.color), fontWeight = FontWeight.Bold)) { append(m.user ?: "?") }
        // A null message text is drawn as empty after the name.
        append("  " + m.text.orEmpty())
    }, color = Theme.ink, style = Type.subhead)
}

/** ms → s:dd:ss */
private fun duration(ms: Double): String {
    // Fractional seconds are dropped before formatting. Hours are not padded or capped: 3,725,400
    // ms gives t = 3725, which formats as 1:02:05.
    val t = (ms / 1000).toLong()
    return String.format(Locale.US, "%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60)
}
