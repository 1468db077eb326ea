package com.nordenia.network.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * App palette derived from the selected color scheme and dark flag.
 * Both are Compose states and are persisted to SharedPreferences("theme").
 */
object Brand {
    /**
     * Every getter below recomputes on each read, so changing either state recomposes their
     * readers.
     */
    var schemeId by mutableStateOf("gold")
    var dark by mutableStateOf(false)

    /**
     * Unknown or missing ids fall back to the entry at index 6.
     */
    private val scheme: Scheme get() = SCHEMES.firstOrNull { it.id == schemeId } ?: SCHEMES[6]

    val accent: Color get() = Color(if (dark) scheme.accentDark else scheme.accent)
    /**
     * Mixes accent toward white: 35% in dark mode, 55% in light.
     */
    val lightAccent: Color get() = lerp(accent, Color(0xFFFFFFFF), if (dark) 0.35f else 0.55f)
    val onAccent: Color get() = Color(0xFFFFFFFF)

    val bg: Color get() = Color(if (dark) 0xFF111111 else 0xFFF9F9F9)
    val panel: Color get() = Color(if (dark) 0xFF191919 else 0xFFFCFCFC)
    val surface: Color get() = if (dark) Color(0xFF1C1C1C) else lerp(Color(0xFFF9F9F9), Color(0xFFFCFCFC), 0.55f)
    val surface2: Color get() = Color(if (dark) 0xFF222222 else 0xFFEFEFEF)
    val overlay: Color get() = Color(if (dark) 0xFF2A2A2A else 0xFFE8E8E8)

    val border: Color get() = if (dark) Color(0xFFFFFFFF).copy(alpha = 0.10f) else Color(0xFF000000).copy(alpha = 0.12f)
    val borderSoft: Color get() = if (dark) Color(0xFFFFFFFF).copy(alpha = 0.06f) else Color(0xFF000000).copy(alpha = 0.08f)

    val text: Color get() = Color(if (dark) 0xFFEEEEEE else 0xFF202020)
    val muted: Color get() = if (dark) Color(0xFFEEEEEE).copy(alpha = 0.62f) else Color(0xFF646464)
    val faint: Color get() = if (dark) Color(0xFFEEEEEE).copy(alpha = 0.45f) else Color(0xFF8A8A8A)
    val accentDim: Color get() = accent.copy(alpha = 0.14f)

    // The names some screens read for the tones above.
    val line: Color get() = border
    val textMuted: Color get() = muted
    val textFaint: Color get() = faint
    val surface3: Color get() = overlay

    /** A scheme accent picked by [key], so each person keeps one colour. */
    fun avatarAccent(key: String): Color {
        val s = SCHEMES[Math.floorMod(key.hashCode(), SCHEMES.size)]
        return Color(if (dark) s.accentDark else s.accent)
    }

    val wallpaper: Brush
        get() = if (dark) {
            Brush.verticalGradient(listOf(lerp(accent, Color(0xFF111111), 0.78f), lerp(accent, Color(0xFF0E0E0E), 0.90f)))
        } else {
            Brush.verticalGradient(listOf(lerp(accent, Color(0xFFFFFFFF), 0.80f), lerp(accent, Color(0xFFFFFFFF), 0.85f)))
        }
    val wallMid: Color get() = if (dark) lerp(accent, Color(0xFF101010), 0.84f) else lerp(accent, Color(0xFFFFFFFF), 0.825f)

    /** Offset added to the current scheme index; grows on every nextLoaderOrigin call. */
    private var loaderStep = 0

    /**
     * Defaults match the initial state values when nothing is stored.
     */
    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences("theme", Context.MODE_PRIVATE)
        schemeId = p.getString("scheme", "gold") ?: "gold"
        dark = p.getBoolean("dark", false)
    }

    /** Sets the scheme and dark flag without persisting them. */
    fun pin(id: String, isDark: Boolean) { schemeId = id; dark = isDark }

    /** Returns the current scheme index shifted by the loader step, then advances the step. */
    fun nextLoaderOrigin(): Int {
        // An unknown id counts as index 0 here.
        val i = SCHEMES.indexOfFirst { it.id == schemeId }.coerceAtLeast(0)
        // With i = 2, successive calls return 2, 3, 4, … modulo SCHEMES.size; the step is never
        // reset.
        return ((i + loaderStep) % SCHEMES.size).also { loaderStep++ }
    }

    /**
     * Advances the scheme and toggles dark in one move, then persists both; apply() writes
     * asynchronously.
     */
    fun cycleColor(ctx: Context) {
        val idx = SCHEMES.indexOfFirst { it.id == schemeId }.coerceAtLeast(0)
        schemeId = SCHEMES[(idx + 1) % SCHEMES.size].id
        dark = !dark
        ctx.getSharedPreferences("theme", Context.MODE_PRIVATE)
            .edit().putString("scheme", schemeId).putBoolean("dark", dark).apply()
    }
}
