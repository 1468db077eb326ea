package com.nordenia.network.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage
import com.nordenia.network.R

/**
 * An icon by its name. The art is a plain placeholder: one solid shape per name (see
 * [lucideDrawBlock]) in the given tint, so states differ by colour. The name is the icon's
 * content description. [color] and [symbol] are the other names callers use for the tint and
 * the name.
 */
@Composable
fun Lucide(
    name: String = "",
    size: Dp,
    tint: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    color: Color = tint,
    symbol: String = name,
) {
    // An unspecified colour draws in the text colour.
    val draw = remember(symbol, color) { LucideDrawBlock(symbol, emptyList(), if (color.isSpecified) color else null, 2f, 0L) }
    Canvas(modifier.size(size).semantics { contentDescription = symbol }, onDraw = draw)
}

/**
 * Calls [onClick] on a tap. [ripple] shows the pressed ripple; a disabled tap lets the
 * touch through. The click stays in the semantics tree without merging the children.
 */
fun Modifier.tap(ripple: Boolean = true, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val latest = rememberUpdatedState(onClick)
    val source = remember { MutableInteractionSource() }
    indication(source, if (ripple) ripple() else null)
        .semantics { if (enabled) onClick { latest.value(); true } else disabled() }
        .pointerInput(enabled) {
            if (enabled) detectTapGestures(
                onPress = { at ->
                    val press = PressInteraction.Press(at)
                    source.emit(press)
                    source.emit(if (tryAwaitRelease()) PressInteraction.Release(press) else PressInteraction.Cancel(press))
                },
                onTap = { latest.value() },
            )
        }
}

/** Haptics bound to the current view. */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    return remember(view) { Haptics(view) }
}

/** A 36 dp glass circle holding an icon. */
@Composable
fun RoundButton(onClick: () -> Unit, modifier: Modifier = Modifier, icon: @Composable BoxScope.() -> Unit) {
    Box(
        modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(ThemeColors.circleBg)
            .border(1.dp, ThemeColors.circleBorder, CircleShape)
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
        content = icon,
    )
}

/** Close-icon content for a [RoundButton]. */
val CloseIcon: @Composable BoxScope.() -> Unit = { Lucide("x", 17.dp, Brand.text) }

/**
 * A round avatar: the photo at [url] over the first letter of the name on the person's accent
 * colour, which shows while the photo loads or when there is none.
 */
@Composable
fun StudioAvatar(url: String?, displayName: String?, username: String?, size: Dp, modifier: Modifier = Modifier) {
    val name = displayName?.takeIf { it.isNotBlank() } ?: username.orEmpty()
    Box(
        modifier.size(size).clip(CircleShape).background(Brand.avatarAccent(username ?: name)),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
        if (!url.isNullOrBlank()) {
            AsyncImage(url, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * A person as a pill: avatar (when [showAvatar]), name, an optional second line and an optional
 * trailing note. Tapping calls [onClick] when given.
 */
@Composable
fun PersonPill(
    avatarUrl: String?,
    name: String,
    username: String,
    subtitle: String,
    meta: String,
    showAvatar: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .height(40.dp)
            .clip(CircleShape)
            .background(Brand.surface2)
            .then(if (onClick != null) Modifier.tap(onClick = onClick) else Modifier)
            .padding(start = if (showAvatar) 4.dp else 14.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showAvatar) {
            StudioAvatar(avatarUrl, name, username, 32.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f, fill = false)) {
            Text(name, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = Brand.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (meta.isNotBlank()) {
            Spacer(Modifier.width(6.dp))
            Text(meta, color = Brand.faint, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * The loading mark: the logo, its tint running through the schemes. Each loader starts one
 * scheme further on ([Brand.nextLoaderOrigin]).
 */
@Composable
fun SanityLoader(modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val origin = remember { Brand.nextLoaderOrigin() }
    val phase by rememberInfiniteTransition(label = "loader").animateFloat(
        0f, SCHEMES.size.toFloat(),
        infiniteRepeatable(tween(1800 * SCHEMES.size, easing = LinearEasing)), label = "phase",
    )
    Box(modifier.semantics { contentDescription = "Loading" }, contentAlignment = Alignment.Center) {
        SanityLogo(size, tint = pullTint(origin + phase))
    }
}

/**
 * An empty list: the [kind] icon and the [title]; with [onCta], a button to share an experience.
 */
@Composable
fun EmptyState(kind: String, title: String, modifier: Modifier = Modifier, onCta: (() -> Unit)? = null) {
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Lucide(kind, 36.dp, Brand.faint)
        Spacer(Modifier.height(12.dp))
        Text(title, color = Brand.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp))
        if (onCta != null) {
            Spacer(Modifier.height(14.dp))
            Text(
                "Share experience", color = Brand.onAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Brand.accent).tap(onClick = onCta)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

/** A pulsing placeholder surface in [shape], with optional content on top. */
@Composable
fun Shimmer(modifier: Modifier, shape: Shape, content: (@Composable BoxScope.() -> Unit)? = null) {
    val alpha by rememberInfiniteTransition(label = "shimmer").animateFloat(
        0.45f, 0.9f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha",
    )
    Box(modifier.clip(shape).background(Brand.surface2.copy(alpha = alpha))) {
        content?.invoke(this)
    }
}

/**
 * A bottom sheet of [items] over a scrim, with an optional title ([primary] and [label] are the
 * other names callers give it). Choosing an item closes the menu, then runs the item.
 */
@Composable
fun StudioContextMenu(
    title: String? = null,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    primary: String? = title,
    label: String? = primary,
) {
    val visible = remember { mutableStateOf(false) }
    val closing = remember { mutableStateOf(onDismiss) }
    closing.value = onDismiss
    LaunchedEffect(Unit) { visible.value = true }
    // The sheet covers the whole window, wherever the caller sits.
    Popup(WindowCorner, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Box(Modifier.fillMaxSize()) {
            AnimatedVisibility(visible.value, enter = fadeIn(), exit = fadeOut()) {
                StudioContextMenuScrim(closing, visible)
            }
            AnimatedVisibility(
                visible.value, Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it }, exit = slideOutVertically { it },
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(22.dp)).background(Brand.panel)
                        .padding(vertical = 8.dp),
                ) {
                    if (!label.isNullOrBlank()) {
                        Text(label, color = Brand.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                    }
                    items.forEach { item ->
                        val tone = if (item.destructive) Color(0xFFE5484D) else Brand.text
                        Row(
                            Modifier.fillMaxWidth().height(48.dp).tap {
                                onDismiss()
                                item.onSelect()
                            }.padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Lucide(item.icon, 18.dp, tone)
                            Spacer(Modifier.width(12.dp))
                            Text(item.label, color = tone, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

private object WindowCorner : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/** The header's search field: the messages search field bound to [spec]. */
@Composable
fun HeaderSearchField(spec: HeaderSearchSpec, modifier: Modifier = Modifier) {
    Box(modifier) { MessageSearch(spec.value, spec.placeholder, spec.onValue) }
}

/** The pull-to-reload mark the shell draws: shown, how far it has dropped (0..1), its tint. */
object PullMark {
    var visible by mutableStateOf(false)
    var drop by mutableFloatStateOf(0f)
    var tint by mutableStateOf(Color.Unspecified)
}

/** Opens a user's profile by username; provided by the root around pages that show people. */
val LocalOpenProfile = compositionLocalOf<((String) -> Unit)?> { null }

/** Back out of the post viewer when it was opened from a club; null otherwise. */
val LocalPostBack = compositionLocalOf<(() -> Unit)?> { null }

private val Geist = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_medium, FontWeight.Medium),
    Font(R.font.geist_semibold, FontWeight.SemiBold),
    Font(R.font.geist_bold, FontWeight.Bold),
)

/** The material theme over the [Brand] colours, set in Geist. */
@Composable
fun NordeniaTheme(content: @Composable () -> Unit) {
    val colors = if (Brand.dark) {
        darkColorScheme(primary = Brand.accent, onPrimary = Brand.onAccent, secondary = Brand.accent, onSecondary = Brand.text,
            background = Brand.bg, onBackground = Brand.text, surface = Brand.surface, onSurface = Brand.text)
    } else {
        lightColorScheme(primary = Brand.accent, onPrimary = Brand.onAccent, secondary = Brand.accent, onSecondary = Brand.text,
            background = Brand.bg, onBackground = Brand.text, surface = Brand.surface, onSurface = Brand.text)
    }
    val base = Typography()
    val typography = Typography(
        bodyLarge = base.bodyLarge.copy(fontFamily = Geist),
        bodyMedium = base.bodyMedium.copy(fontFamily = Geist),
        bodySmall = base.bodySmall.copy(fontFamily = Geist),
        labelLarge = base.labelLarge.copy(fontFamily = Geist),
        labelMedium = base.labelMedium.copy(fontFamily = Geist),
        labelSmall = base.labelSmall.copy(fontFamily = Geist),
        titleLarge = base.titleLarge.copy(fontFamily = Geist),
        titleMedium = base.titleMedium.copy(fontFamily = Geist),
        titleSmall = base.titleSmall.copy(fontFamily = Geist),
    )
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}

/** Notification text in the app's words: a direct message is a vibe. */
fun vibeText(text: String): String =
    text.replace(Regex("\\b([Mm])essage")) { if (it.groupValues[1] == "M") "Vibe" else "vibe" }
