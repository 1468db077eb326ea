package com.nordenia.network.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp

/**
 * Theme-derived surface colours, so glass cards, pill tracks, tab bars and
 * inputs all come from one token set. Most values key off [Brand.dark].
 */
internal object ThemeColors {

    // translucent card surface layered onto the wallpaper
    val cardBg: Color
        get() =
            if (Brand.dark) Color(0xFF161616).copy(alpha = 0.58f)
            else Color(0xFFF9F9F9).copy(alpha = 0.62f)

    // the same surface as a single opaque colour, lerped onto the wallpaper
    // mid-tone at the same weight as cardBg so it matches what a card looks
    // like on the wall
    val cardSolid: Color
        get() =
            if (Brand.dark) lerp(Brand.wallMid, Color(0xFF161616), 0.58f)
            else lerp(Brand.wallMid, Color(0xFFF9F9F9), 0.62f)

    // the fill behind the glass: flat on dark; on milk a vertical gradient from
    // a light wash over the wallpaper mid-tone down to the opaque card colour
    val cardFill: Brush
        get() =
            if (Brand.dark) SolidColor(cardSolid)
            else Brush.verticalGradient(
                listOf(lerp(Brand.wallMid, Color(0xFFE8E8E8), 0.75f), cardSolid),
            )

    // hairline card edge
    val cardBorder: Color
        get() = (if (Brand.dark) Color.White else Color.Black).copy(alpha = 0.04f)

    // glass circle button
    val circleBg: Color
        get() = Color(if (Brand.dark) 0xFF111111 else 0xFFFCFCFC)

    /**
     * The edge flips with the theme: faint white on dark, slightly stronger black on milk, like
     * the other borders here.
     */
    val circleBorder: Color
        get() = (if (Brand.dark) Color.White else Color.Black).copy(alpha = if (Brand.dark) 0.06f else 0.08f)

    // control surface behind pill tracks and fields
    private val ctl: Color
        get() = Color(if (Brand.dark) 0xFF1E1E1E else 0xFFFCFCFC)

    /**
     * ctl is opaque, so this alpha alone makes the tab bar translucent; on dark that is 0xFF1E1E1E
     * at 61% over the wallpaper.
     */
    val tabsBg: Color
        get() = ctl.copy(alpha = 0.61f)

    /**
     * The same hairline as cardBorder on dark (0.04), and a step stronger on milk (0.05).
     */
    val tabsBorder: Color
        get() = (if (Brand.dark) Color.White else Color.Black).copy(alpha = if (Brand.dark) 0.04f else 0.05f)

    // active tab / segment pill
    val tabActive: Color
        get() = lerp(ctl, Brand.accent, 0.24f).copy(alpha = 0.75f)

    // text input fill
    val fieldBg: Color
        get() = ctl.copy(alpha = if (Brand.dark) 0.69f else 0.70f)

    /**
     * On milk the field edge sits above the tab bar's 0.05; 0.067 works out to about 17 of 255 in
     * 8-bit alpha.
     */
    val fieldBorder: Color
        get() = (if (Brand.dark) Color.White else Color.Black).copy(alpha = if (Brand.dark) 0.05f else 0.067f)

    // text opacity ladder, laid on top of Brand.text

    // intermediate grey
    val soft: Color
        get() = Brand.text.copy(alpha = 0.55f)

    // muted secondary copy
    val copy: Color
        get() = Brand.text.copy(alpha = 0.5f)

    // quiet affordance marks
    val icon: Color
        get() = Brand.text.copy(alpha = 0.4f)

    // empty track segment: a fill level rather than a text opacity
    val track: Color
        get() = Brand.text.copy(alpha = 0.14f)

    // disabled CTA fill — the accent washed toward a dark canvas on dark and
    // toward white on milk
    val disabledBg: Color
        get() =
            if (Brand.dark) lerp(Brand.accent, Color(0xFF111111), 0.4f)
            else lerp(Brand.accent, Color.White, 0.4f)
}
