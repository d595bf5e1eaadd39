/*
 * Builds the profile tab: a home screen with channel info, seven-day stats and menus, plus a set
 * of sub-pages that open over it. ProfileScreen holds which sub-page is open, if any, and swaps
 * between ProfileHome and a SubPage-wrapped page with a sliding animation. ProfileHome fetches
 * stats once each time it is composed and derives the three tiles from that JSON. Menu and MenuRow
 * build the grouped, tappable rows whose callbacks set the open page. StatTile draws one tile.
 */
package com.belnelia.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.objects
import org.json.JSONObject
import java.util.Locale

@Composable
fun ProfileScreen(model: AppModel) {
    // Null means the home screen is showing. rememberSaveable keeps the open page across
    // configuration changes, which works because ProfilePage values are enum entries.
    var page by rememberSaveable { mutableStateOf<ProfilePage?>(null) }
    // The back handler is active only while a sub-page is open, so back returns to home; on home,
    // back goes to whatever handler sits below.
    BackHandler(enabled = page != null) { page = null }
    // A non-null target is a forward move. The new page slides in from the full width on the
    // right, with a spring of damping 0.9 and stiffness 400, while the old one slides a
    // quarter-width left. Going back mirrors this. Jumping from CAMERAS to DJI also counts as
    // forward, because the target is non-null.
    AnimatedContent(
        targetState = page,
        transitionSpec = {
            if (targetState != null) {
                (slideInHorizontally(spring(0.9f, 400f)) { it } + fadeIn()) togetherWith
                    (slideOutHorizontally { -it / 4 } + fadeOut())
            } else {
                (slideInHorizontally { -it / 4 } + fadeIn()) togetherWith
                    (slideOutHorizontally { it } + fadeOut())
            }
        }, label = "profile"
    ) { p ->
        if (p == null) ProfileHome(model) { page = it }
        else SubPage(p.title, { page = null }) {
            // Each ProfilePage entry maps to exactly one page composable, and p.title gives the
            // header text shown by SubPage.
            when (p) {
                ProfilePage.CLIPS -> ClipsPage(model)
                ProfilePage.SESSIONS -> SessionsPage(model)
                ProfilePage.STREAM -> StreamSettingsPage(model)
                ProfilePage.KICK -> KickChannelPage(model)
                ProfilePage.HEART -> HeartRatePage(model)
                ProfilePage.HEALTH -> HealthPage(model)
                // The first callback opens the DJI page in place of the camera list. The second
                // shows a message through model.show instead of opening anything.
                ProfilePage.CAMERAS -> ExternalCamerasPage(
                    model,
                    { page = ProfilePage.DJI },
                    { model.show("GoPro otomatik bağlantı Android'de sıradaki sürümde") })
                ProfilePage.DJI -> DjiConnectPage(model)
                ProfilePage.FEATURES -> FeaturesPage(model)
                ProfilePage.PANEL -> PanelConnectionPage(model)
            }
        }
    }
}

/**
 * Every sub-page gets a back button, a title and optional trailing actions above its content.
 */
@Composable
fun SubPage(
    title: String, onBack: () -> Unit,
    actions: @Composable (() -> Unit)? = null, content: @Composable () -> Unit
) {
    // statusBarsPadding keeps the header row below the system status bar.
    Column(Modifier.fillMaxSize().background(Theme.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .background(Theme.card, CircleShape)
                    .pressable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri", Modifier.size(20.dp), tint = Theme.ink)
            }
            // The weight lets the title take all space between the back button and any actions,
            // pushing the actions to the far right.
            Text(
                title,
                Modifier.padding(start = 12.dp).weight(1f),
                style = Type.title3,
                color = Theme.ink
            )
            actions?.invoke()
        }
        // The weight gives the content exactly the height left under the header, so pages that
        // scroll get a bounded height.
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun ProfileHome(model: AppModel, open: (ProfilePage) -> Unit) {
    // Both flags live in plain remember. When a sub-page replaces the home screen, this composable
    // leaves composition, so the dialog flag resets and stats are fetched again on return.
    var confirmLogout by remember { mutableStateOf(false) }
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    val context = LocalContext.current
    // Any exception or non-object reply leaves stats null. The tiles then show "—", "+0" and
    // "0.0".
    LaunchedEffect(Unit) { stats = runCatching { model.getJSON("api/stats?days=7") as? JSONObject }.getOrNull() }
    val days = stats?.optJSONArray("days")?.objects().orEmpty()
    // Days without a "follows" number count as 0 through optInt.
    val follows7 = days.sumOf { it.optInt("follows") }
    // sessions that started within the last 7 days
    val cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
    // start and end are compared with System.currentTimeMillis, so they are treated as epoch
    // milliseconds. The cutoff sits 604,800,000 ms before now.
    val sessions = stats?.optJSONArray("sessions")?.objects().orEmpty()
        .filter { it.optDouble("start", 0.0) > cutoff }
    // A session missing "end" falls back to its start and adds zero. For example, start 1,000 and
    // end 5,401,000 give 5,400,000 ms, which divided by 3,600,000 is 1.5 hours.
    val hours7 =
        sessions.sumOf { (it.optDouble("end", it.optDouble("start", 0.0)) - it.optDouble("start", 0.0)) } / 3_600_000
    // Null when the key is absent or JSON null, so the tile can show "—" rather than a misleading
    // 0.
    val followers =
        stats?.takeIf { it.has("followers") && !it.isNull("followers") }?.optInt("followers")
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            "Profil", Modifier
                .padding(top = 8.dp)
                .appear(0),
            style = Type.largeTitle
        )
        // The appear indexes run 0, 1, 2 here and continue with 3 to 6 in the menus and the logout
        // button below.
        Row(Modifier
            .appear(1)
            .card(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(64.dp)
                    .background(Theme.lime, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of the channel name, or S when no channel is set.
                Text(
                    (model.channel ?: "S").take(1).uppercase(TR),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                    color = Theme.ink
                )
            }
            Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    model.channel ?: "Kanal",
                    style = Type.title3.copy(fontWeight = FontWeight.Black),
                    color = Theme.ink
                )
                // The subtitle shows the channel's kick.com path, or a not-connected label when
                // channel is null.
                Text(
                    model.channel?.let { "kick.com/$it" } ?: "Kick bağlı değil",
                    style = Type.subhead,
                    color = Theme.ink2
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot is green when model.connected is true and Theme.brb otherwise,
                    // matching the text beside it.
                    Box(
                        Modifier
                            .size(7.dp)
                            .background(
                                if (model.connected) Theme.green else Theme.brb, CircleShape
                            )
                    )
                    Text(
                        if (model.connected) "Panele bağlı" else "Bağlanıyor…",
                        Modifier.padding(start = 6.dp),
                        style = Type.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = Theme.ink2
                    )
                }
            }
        }
        Row(Modifier.appear(2), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile(followers?.toString() ?: "—", "takipçi", Modifier.weight(1f))
            StatTile("+$follows7", "7 gün yeni", Modifier.weight(1f))
            // Locale.US forces a dot as the decimal separator with one decimal place, so 1.5 stays
            // "1.5" whatever the device locale.
            StatTile(String.format(Locale.US, "%.1f", hours7), "7 gün saat", Modifier.weight(1f))
        }
        Menu("Yayın", 3) {
            MenuRow(
                Icons.Filled.Movie,
                Color(0xFFAF52DE),
                "Klipler",
                "izle, paylaş, sil",
                { open(ProfilePage.CLIPS) })
            MenuRow(
                Icons.Filled.History,
                Color(0xFF007AFF),
                "Yayın geçmişi",
                "süre, kopma, izleyici",
                { open(ProfilePage.SESSIONS) })
            MenuRow(
                Icons.Filled.Tune,
                Color(0xFFFF3B30),
                "Yayın ayarları",
                "kalite, bit hızı, protokol",
                { open(ProfilePage.STREAM) })
            MenuRow(
                Icons.Filled.LiveTv,
                Color(0xFF4DBF33),
                "Kick yayın bilgisi",
                "başlık ve kategori",
                { open(ProfilePage.KICK) })
        }
        Menu("Özellikler", 4) {
            // The subtitle shows the connected sensor's name once there is one, and a generic hint
            // otherwise.
            MenuRow(
                Icons.Filled.Favorite,
                Color(0xFFFF2D55),
                "Nabız sensörü",
                model.heart.connectedName ?: "Bluetooth kemer / saat",
                { open(ProfilePage.HEART) })
            MenuRow(
                Icons.Filled.Videocam,
                Color(0xFF5856D6),
                "Harici kameralar",
                "DJI, GoPro, Insta360 (kablosuz)",
                { open(ProfilePage.CAMERAS) })
            // The subtitle changes with model.health.enabled.
            MenuRow(
                Icons.Filled.DirectionsWalk,
                Color(0xFF34C759),
                "Sağlık",
                if (model.health.enabled) "adım, kalori, saatten nabız" else "Health Connect",
                { open(ProfilePage.HEALTH) })
            MenuRow(
                Icons.Filled.ToggleOn,
                Color(0xFFFF9500),
                "Özellikleri aç / kapat",
                "IRL, yardımcılar, eğlence, chat",
                { open(ProfilePage.FEATURES) })
        }
        Menu("Uygulama", 5) {
            // Read once so the host label and the browser row both use the same value.
            val url = model.panelUrl
            // The detail is the URL's host, or empty when there is no URL or it has no host.
            // MenuRow then hides the detail line.
            MenuRow(
                Icons.Filled.Dns, Theme.ink, "Panel bağlantısı", url?.let(Uri::parse)?.host ?: "",
                { open(ProfilePage.PANEL) })
            // The browser row only appears when a panel URL exists.
            if (url != null) {
                MenuRow(
                    Icons.Filled.Language, Color(0xFF5856D6), "Paneli tarayıcıda aç", "tüm ayarlar",
                    {
                        // runCatching swallows failures such as no app able to handle the view
                        // intent, so a tap then does nothing.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    })
            }
        }
        // Tapping only raises the confirmation flag; unpairing waits for the dialog.
        PrimaryButton("Çıkış yap", Modifier.appear(6), Theme.card, Theme.live, border = true) {
            confirmLogout = true
        }
        Text(
            "Belnelia 0.5.1",
            Modifier.fillMaxWidth(),
            style = Type.caption,
            color = Theme.ink2,
            textAlign = TextAlign.Center
        )
    }
    // The dialog is declared outside the Column, so it is not part of the scrolled content.
    // Dismissing clears the flag, and confirming calls model.unpair().
    if (confirmLogout) ConfirmDialog(
        "Çıkış yapılsın mı?",
        "Çıkış yap",
        true,
        onDismiss = { confirmLogout = false }) { model.unpair() }
}

@Composable
private fun StatTile(value: String, label: String, modifier: Modifier) {
    // The caller's modifier comes first, so the weight from the stats row applies before the card
    // styling.
    Column(modifier.card(14.dp)) {
        // maxLines of 1 keeps all three tiles one text line tall even for long values.
        Text(
            value,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            color = Theme.ink,
            maxLines = 1
        )
        Text(label, style = Type.caption, color = Theme.ink2)
    }
}

/**
 * The index goes to appear on the whole section, so the title and its card move together.
 */
@Composable
fun Menu(title: String, index: Int, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.appear(index), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        // The content lambda runs in ColumnScope, so rows are stacked vertically inside one card.
        Column(Modifier.card(6.dp), content = content)
    }
}

@Composable
fun MenuRow(
    icon: ImageVector, tint: Color, title: String, detail: String,
    onClick: () -> Unit
) {
    // The whole row is the tap target. The minimum height of 58 dp keeps rows with and without a
    // detail line the same size.
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(scale = 0.97f, onClick = onClick)
            .heightIn(min = 58.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits white on a rounded square filled with the row's tint.
        Box(
            Modifier
                .size(34.dp)
                .background(tint, RoundedCornerShape(10.dp)), Alignment.Center
        ) {
            Icon(icon, null, tint = Color.White, modifier = Modifier.size(19.dp))
        }
        Column(Modifier
            .weight(1f)
            .padding(start = 14.dp)) {
            Text(
                title,
                style = Type.body.copy(fontWeight = FontWeight.SemiBold),
                color = Theme.ink
            )
            // An empty detail string drops the second line entirely rather than leaving a blank
            // gap.
            if (detail.isNotEmpty()) {
                Text(detail, style = Type.caption, color = Theme.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The trailing arrow has no content description, like the leading icon. The title text
        // carries the row's meaning.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = Theme.ink2.copy(alpha = 0.6f)
        )
    }
}
