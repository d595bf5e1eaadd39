/*
 * Holds the shared palette colors and a corner radius as fixed values in one object.
 *
 * Provides the app's shared Compose look: a light Material color scheme built from Theme values,
 * modifier extensions for a card surface, a staggered entrance and a press-shrink, plus small
 * reusable widgets built on top of them. In card, the shadow comes before the clip so it is not
 * cut off, and the padding comes last so content sits inside the border. appear and pressable read
 * their animated values only inside graphicsLayer, so each animation frame updates the draw layer
 * instead of recomposing. PrimaryButton reuses pressable for its press feedback. hexColor and
 * rememberLaunch are standalone helpers.
 */
package com.belnelia.app.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.Http
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Theme {
    val bg = Color(0xFFF3F2EF); val card = Color.White; val ink = Color(0xFF121214)
    val ink2 = Color(0xFF6B6F76)
    /**
     * line is black at 6 percent opacity.
     */
    val line = Color.Black.copy(alpha = 0.06f); val lime = Color(0xFFC6FF3D)
    val live = Color(0xFFFF3B30); val brb = Color(0xFFFF9E0A)
    val green = Color(0xFF34C759); val okText = Color(0xFF339E1A)
    val radius = 26.dp
}

/**
 * One shape is shared by card's shadow, background, border and clip, so all four outlines line up
 * exactly.
 */
val CardShape = RoundedCornerShape(Theme.radius)

@Composable
fun BelneliaTheme(content: @Composable () -> Unit) {
    // error takes Theme.live, and the three surface-container levels reuse card and bg, so
    // Material components that read container tones stay within the same palette.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Theme.ink, onPrimary = Color.White,
            secondary = Theme.lime, onSecondary = Theme.ink,
            background = Theme.bg, onBackground = Theme.ink,
            surface = Theme.card, onSurface = Theme.ink,
            error = Theme.live,
            surfaceContainer = Theme.card, surfaceContainerHigh = Theme.card,
            surfaceContainerLow = Theme.bg
        ),
        content = content
    )
}

/** Kartların ortak katmanı: yüzey rengi, CardShape köşeleri, yumuşak hafif gölge
 *  + ince kontur, ardından iç boşluk. */
fun Modifier.card(padding: Dp = 18.dp, color: Color = Theme.card, fill: Boolean = true) =
    (if (fill) fillMaxWidth() else this)
        .shadow(14.dp, CardShape, ambientColor = Color.Black.copy(alpha = 0.06f),
            spotColor = Color.Black.copy(alpha = 0.10f))
        .background(color, CardShape)
        .border(1.dp, Theme.line, CardShape)
        .clip(CardShape)
        .padding(padding)

/** Yaylı içeri kayan giriş: her öğe index'e göre gecikmeyle belirir.
 *  graphicsLayer ile çalışır → değer değişimi recomposition tetiklemez. */
@Composable
fun Modifier.appear(index: Int): Modifier {
    // Remembered so progress survives recomposition; starting at 0 means the first frame is
    // transparent and 18dp lower.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once when the item enters composition; a later change of index
    // does not restart it.
    LaunchedEffect(Unit) {
        // Stagger: index 5 waits 300 ms before its spring starts.
        delay(60L * index)
        // A damping ratio below 1 lets the spring overshoot past 1, which is why alpha is coerced
        // while translation and scale may briefly go past their resting values.
        progress.animateTo(1f, spring(dampingRatio = 0.82f, stiffness = 180f))
    }
    return graphicsLayer {
        val v = progress.value
        alpha = v.coerceIn(0f, 1f)
        // At v=0 the offset is 18dp downward, at v=0.5 it is 9dp, and at v=1 it is zero.
        translationY = (1f - v) * 18.dp.toPx()
        // Scale grows from 0.98 to 1.0 as v goes from 0 to 1.
        val s = 0.98f + 0.02f * v
        scaleX = s; scaleY = s
    }
}

/** Basılınca hafifçe küçülür, bırakınca yayla geri döner. */
@Composable
fun Modifier.pressable(enabled: Boolean = true, scale: Float = 0.95f, onClick: () -> Unit): Modifier {
    // The same source is passed to clickable below, so its press events drive the pressed state.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // A bouncy spring (damping 0.6) between 1 and scale; with the default 0.95, a held press
    // settles at 95%.
    val s by animateFloatAsState(
        targetValue = if (pressed) scale else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "press"
    )
    // The scale layer precedes clickable, so the whole clickable area visibly shrinks. indication
    // is null, so the shrink is the only press feedback. When disabled, clickable ignores touches
    // and the scale stays at 1.
    return graphicsLayer { scaleX = s; scaleY = s }
        .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
}

// --- Ortak parçalar ---

/** Canlı gösterge: sürekli genişleyip sönen bir halka ile nokta.
 *  `active=false` → soluk, durgun nokta. */
@Composable
fun PulseDot(color: Color = Theme.live, active: Boolean = true) {
    // The transition is created even when active is false. p runs linearly from 0 to 1 every 1400
    // ms, then jumps back to 0.
    val t = rememberInfiniteTransition(label = "pulse")
    val p by t.animateFloat(
        0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart), label = "p"
    )
    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
        if (active) {
            Box(
                Modifier
                    .size(22.dp)
                    .graphicsLayer {
                        // The ring grows from half to 1.3 times its 22dp size (11dp to 28.6dp)
                        // while fading from opaque to invisible.
                        val s = 0.5f + 0.8f * p
                        scaleX = s; scaleY = s; alpha = 1f - p
                    }
                    .background(color.copy(alpha = 0.35f), CircleShape)
            )
        }
        // The core dot is drawn after the ring, so it always sits on top.
        Box(Modifier.size(9.dp).background(if (active) color else Theme.ink2.copy(alpha = 0.5f), CircleShape))
    }
}

/** Bölüm başlığı: Türkçe kurallarıyla büyük harfe çevrilmiş, harf aralıklı,
 *  ink2 renkli kalın metin. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The Turkish locale maps i to dotted İ rather than I, so Turkish titles keep their correct
    // capitals.
    Text(
        text.uppercase(Locale.forLanguageTag("tr")),
        modifier = modifier.padding(start = 6.dp),
        style = TextStyle(color = Theme.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp)
    )
}

/** Dolgu rengiyle boyanmış daire ikon rozeti; ikon rozetin %48'i kadardır. */
@Composable
fun IconBadge(icon: ImageVector, tint: Color = Theme.ink, fill: Color = Theme.bg, size: Dp = 40.dp) {
    Box(Modifier.size(size).background(fill, CircleShape), contentAlignment = Alignment.Center) {
        // With the default 40dp badge, the icon is 19.2dp.
        Icon(icon, null, Modifier.size(size * 0.48f), tint = tint)
    }
}

/** Hap biçimli birincil aksiyon düğmesi. Pasifken soluklaşır; yüklenirken tıklanmaz. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    fill: Color = Theme.ink,
    textColor: Color = Color.White,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    border: Boolean = false,
    onClick: () -> Unit
) {
    // 50 is a percentage, so the corners are half the height and the ends are fully round.
    val shape = RoundedCornerShape(50) // tam hap
    // pressable wraps everything, so the faded background and content shrink together. The alpha
    // layer dims background, border and content alike. The optional border is drawn over the
    // background.
    Row(
        modifier
            .fillMaxWidth()
            .pressable(enabled = enabled && !loading, scale = 0.97f, onClick = onClick)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f } // pasifken soluk
            .heightIn(min = 56.dp) // en az 56dp yükseklik
            .background(fill, shape)
            .then(if (border) Modifier.border(1.dp, Theme.line, shape) else Modifier),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner replaces the icon rather than appearing beside it, and it gets a wider 10dp
        // gap.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = textColor, strokeWidth = 2.dp)
            Box(Modifier.size(10.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = textColor)
            Box(Modifier.size(8.dp))
        }
        // The label always renders, so loading keeps the text visible next to the spinner.
        Text(text, color = textColor, style = Type.headline)
    }
}

/** Ekran başlığı: üstte küçük bir etiket, altında büyük başlık; sağda isteğe bağlı öğe. */
@Composable
fun ScreenHeader(
    kicker: String, title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the remaining width, which pushes trailing to the right edge.
        Column(Modifier.weight(1f)) {
            Text(kicker, color = Theme.ink2, style = Type.footnote.copy(fontWeight = FontWeight.SemiBold))
            Text(title, style = Type.largeTitle)
        }
        trailing?.invoke()
    }
}

/** Kompozisyona bağlı bir scope'ta askıya alınan blokları başlatan fonksiyon döndürür. */
@Composable
fun rememberLaunch(): (suspend () -> Unit) -> Unit {
    // The scope is tied to this composition and is cancelled when it leaves, taking any launched
    // blocks with it.
    val scope = rememberCoroutineScope()
    // Keyed on scope, so callers get the same lambda instance across recompositions. The trailing
    // Unit discards the Job so the lambda's type stays Unit.
    return remember(scope) { { block: suspend () -> Unit -> scope.launch { block() } ; Unit } }
}

/** #rrggbb → Color. Boş ya da geçersizse fallback (varsayılan Theme.ink). */
fun hexColor(hex: String?, fallback: Color = Theme.ink): Color {
    // Only the exact seven-character form is accepted; "#fff" or "ff0000" return fallback.
    if (hex == null || !hex.startsWith("#") || hex.length != 7) return fallback
    // OR-ing 0xFF000000 forces full opacity, so "#1a2b3c" becomes 0xFF1A2B3C. Non-hex digits throw
    // while parsing and yield fallback.
    return try { Color(hex.substring(1).toLong(16) or 0xFF000000) } catch (e: Throwable) { fallback }
}

/** Türkçe büyük/küçük harf ve tarih biçimleri için yerel ayar. */
val TR: Locale = Locale("tr", "TR")

/** Yazı ölçeği: ekran başlığından en küçük nota kadar. */
object Type {
    val largeTitle = TextStyle(color = Theme.ink, fontSize = 32.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp)
    val title3 = TextStyle(color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    val headline = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val body = TextStyle(fontSize = 16.sp)
    val subhead = TextStyle(fontSize = 14.sp)
    val footnote = TextStyle(fontSize = 13.sp)
    val caption = TextStyle(fontSize = 12.sp)
    val caption2 = TextStyle(fontSize = 11.sp)
}

/** Başlıklı ayar kartı; isteğe bağlı açıklama metni kartın altında durur. */
@Composable
fun SettingsGroup(title: String, help: String? = null, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        if (help != null) Text(help, Modifier.padding(horizontal = 6.dp), color = Theme.ink2, style = Type.caption)
    }
}

/** Küçük hap düğme; renk verilirse dolgu o renk, yazı beyaz olur. */
@Composable
fun SmallButton(text: String, color: Color? = null, onClick: () -> Unit) {
    Box(
        Modifier.pressable(onClick = onClick)
            .background(color ?: Theme.bg, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (color != null) Color.White else Theme.ink, style = Type.subhead.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** Çerçevesiz metin alanı; boşken [hint] soluk gösterilir. Görünümü [modifier] verir. */
@Composable
fun PlainField(
    value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    BasicTextField(
        value, onChange, modifier, singleLine = true, textStyle = Type.body.copy(color = Theme.ink),
        keyboardOptions = keyboardOptions, visualTransformation = visualTransformation,
        decorationBox = { inner ->
            Box { if (value.isEmpty()) Text(hint, color = Theme.ink2, style = Type.body); inner() }
        }
    )
}

/** İkonlu küçük istatistik kutusu: değer ve altında etiket. */
@Composable
fun Pill(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.background(Theme.bg, RoundedCornerShape(14.dp)).padding(vertical = 10.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = Theme.ink2)
        Text(value, color = Theme.ink, style = Type.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(label, color = Theme.ink2, style = Type.caption2)
    }
}

/** Panel token'ıyla yüklenen resim; yüklenene kadar boş yüzey gösterilir. */
@Composable
fun AuthImage(model: AppModel, path: String, modifier: Modifier = Modifier) {
    var img by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        val c = model.client ?: return@LaunchedEffect
        img = withContext(Dispatchers.IO) {
            runCatching {
                Http.client.newCall(c.request(path)).execute().use { r ->
                    if (r.code != 200) null
                    else r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                }
            }.getOrNull()
        }
    }
    Box(modifier.background(Theme.bg)) {
        img?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** Onay penceresi; [destructive] ise onay düğmesi kırmızıdır. */
@Composable
fun ConfirmDialog(title: String, confirm: String, destructive: Boolean = false, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Type.headline) },
        confirmButton = {
            TextButton({ onDismiss(); onConfirm() }) {
                Text(confirm, color = if (destructive) Theme.live else Theme.ink, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Vazgeç", color = Theme.ink2) } },
        containerColor = Theme.card,
    )
}

/** JSON'daki zaman damgası (epoch ms); yoksa ya da sayı değilse 0. */
fun ms(json: JSONObject, key: String): Double = json.optDouble(key, 0.0).let { if (it.isNaN()) 0.0 else it }

/** Başlık (+ isteğe bağlı açıklama) ve anahtar; satırın tamamına dokununca değişir. */
@Composable
fun SwitchRow(title: String, on: Boolean, detail: String? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(on, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Theme.ink, style = Type.headline)
            if (detail != null) Text(detail, color = Theme.ink2, style = Type.caption)
        }
        Switch(on, null, colors = SwitchDefaults.colors(checkedTrackColor = Theme.ink, checkedThumbColor = Theme.lime))
    }
}
