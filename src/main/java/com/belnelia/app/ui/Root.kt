/*
 * Renders the top-level UI. A full-screen box cross-fades between the pairing screen and the
 * tabbed main area according to model.isPaired, and draws a toast overlay above both. MainTabs
 * keeps the selected tab in saveable state, swaps the content area and shows BottomBar, which
 * reports taps back through onSelect. ToastHost reads model.toast, shows it as an animated pill
 * and writes null back into the model when the toast is tapped or times out.
 */
package com.belnelia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelia.app.model.AppModel

import kotlinx.coroutines.delay

@Composable
fun Root(model: AppModel) {
    Box(Modifier.fillMaxSize().background(Theme.bg), contentAlignment = Alignment.TopStart) {

        // AnimatedContent keys on the boolean, so a change in isPaired in either direction fades
        // out the current screen while fading in the other. Both specs use the same stiffness, so
        // the two fades run in step.
        AnimatedContent(
            targetState = model.isPaired,
            transitionSpec = {
                fadeIn(spring(stiffness = 300f)) togetherWith fadeOut(spring(stiffness = 300f))
            },
            label = "paired",
        ) { paired ->
            if (paired) MainTabs(model) else PairScreen(model)
        }

        // ToastHost is declared after AnimatedContent, so it draws over whichever screen is
        // showing. It sits outside the animated content, so a toast stays visible through the
        // pairing transition.
        ToastHost(model)
    }
}

@Composable
private fun MainTabs(m: AppModel) {
    // rememberSaveable keeps the selected tab across configuration changes. Tab is an enum (it has
    // entries), and the default saver can store it.
    var tab by rememberSaveable { mutableStateOf(Tab.KOKPIT) }
    // Back is intercepted only away from KOKPIT and returns there. On KOKPIT the handler is
    // disabled, so back falls through to the default handling.
    BackHandler(enabled = tab != Tab.KOKPIT) { tab = Tab.KOKPIT }

    // The bottom bar is hidden on the YAYIN tab.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height the bottom bar leaves free. When the bar is
        // removed, the content fills the whole column.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                Tab.KOKPIT -> KokpitScreen(m)
                // StreamScreen gets its own way back to KOKPIT because the tab bar is not there to
                // leave it.
                Tab.YAYIN -> StreamScreen(m, onExit = { tab = Tab.KOKPIT })
                Tab.KONUM -> LocationScreen(m)
                Tab.PROFIL -> ProfileScreen(m)
            }
        }
        if (tab != Tab.YAYIN) {
            BottomBar(current = tab, onSelect = { tab = it })
        }
    }
}

@Composable
private fun BottomBar(current: Tab, onSelect: (Tab) -> Unit) {
    // The white bar starts with a 1 dp strip in Theme.line, which acts as a divider above the row.
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Theme.line))
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().height(62.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each Tab entry gets one equal-weight slot, in declaration order. Adding an enum
            // value adds a slot.
            Tab.entries.forEach { t ->
                val on = t == current
                // A dedicated interaction source is paired with indication = null to turn off the
                // press ripple, so the lime pill is the only selection feedback.
                val src = remember { MutableInteractionSource() }
                Column(
                    Modifier.weight(1f).clickable(interactionSource = src, indication = null) { onSelect(t) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Lime pill behind the active icon.
                    Box(
                        Modifier
                            .size(56.dp, 30.dp)
                            .background(if (on) Theme.lime else Color.Transparent, RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The active state swaps both the icon variant and its tint. The tab label
                        // doubles as the content description.
                        Icon(
                            if (on) t.iconOn else t.icon,
                            contentDescription = t.label,
                            modifier = Modifier.size(22.dp),
                            tint = if (on) Theme.ink else Theme.ink2,
                        )
                    }
                    Text(
                        t.label,
                        color = if (on) Theme.ink else Theme.ink2,
                        fontSize = 11.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}

/** Floating dark pill that slides down from the top. Tap to dismiss. */
@Composable
private fun ToastHost(m: AppModel) {
    // The toast is read once per composition, and the effect and the pill both use this snapshot.
    val t = m.toast
    // The last toast shown, so the pill is still drawn while its exit animation runs.
    var last by remember { mutableStateOf(t) }
    if (t != null) last = t
    // Auto-dismiss after ~2.5s.
    LaunchedEffect(t?.id) {
        // The effect is keyed on the toast id, so a new toast cancels the previous wait and starts
        // a fresh 2500 ms timer. A null id runs nothing.
        if (t != null) {
            delay(2500)
            // The toast is cleared only if the model still holds the same id. A toast that was
            // tapped away or replaced during the wait is not overwritten.
            if (m.toast?.id == t.id) m.toast = null
        }
    }
    Box(
        Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The slide offset -it is the pill's full height, so it drops in from just above its
        // resting spot. It is also scaled from 90 percent and faded; the exit reverses all three.
        AnimatedVisibility(
            visible = t != null,
            enter = slideInVertically(spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)) { -it } +
                scaleIn(initialScale = 0.9f) + fadeIn(),
            exit = slideOutVertically { -it } + scaleOut(targetScale = 0.9f) + fadeOut(),
        ) {
            // The null check lets the content read text and isError from the nullable snapshot; on
            // exit the snapshot is null and the last toast is drawn instead.
            val t = t ?: last
            if (t != null) {
                // The outer padding keeps the pill off the screen edges. clickable comes before
                // the inner padding, so the padding area is tappable too. RoundedCornerShape(50)
                // makes every layer a full capsule.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .shadow(16.dp, RoundedCornerShape(50))
                        .background(Theme.ink, RoundedCornerShape(50))
                        .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(50))
                        .clickable { m.toast = null }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // isError picks the icon and its tint together. The description is null
                    // because the text beside it carries the message.
                    Icon(
                        if (t.isError) Icons.Filled.Error else Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (t.isError) Theme.live else Theme.lime,
                    )
                    Text(
                        t.text,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}
