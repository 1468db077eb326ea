/*
 * Paints one filled placeholder shape for a named icon into a DrawScope, scaled to that scope's
 * size. LucideDrawBlock holds the draw arguments as a function object, so a stored instance can
 * later be invoked with a DrawScope. The extension function looks the name up in the glyph table,
 * falls back to a circle, and builds each polygon from corner fractions through a local helper. No
 * state is kept between draws.
 */
package com.nordenia.network.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Function shim: DrawScope.lucideDrawBlock(...). */
class LucideDrawBlock(
    val name: String,
    val items: List<Pair<String, Map<String, String>>>,
    val color: Color?,
    val strokeWidth: Float,
    val seed: Long,
) : Function1<DrawScope, Unit> {
    /**
     * Passes every stored argument on unchanged, so invoking an instance is the same as calling
     * the extension function on that scope.
     */
    override fun invoke(drawScope: DrawScope) {
        drawScope.lucideDrawBlock(name, items, color, strokeWidth, seed)
    }
}

// The placeholder art: one solid shape per icon name, so icons differ by shape and their states
// by colour. Names not in the table draw a circle.
private enum class Glyph { Circle, Square, Diamond, Up, Down, Left, Right, Bar, Post, Hexagon }

/**
 * Several names share one glyph: "search" and "clock" both give a circle, for example, so such
 * icons can't be told apart by shape alone.
 */
private val glyphs = mapOf(
    "search" to Glyph.Circle,
    "orbit" to Glyph.Circle,
    "clock" to Glyph.Circle,
    "refresh-cw" to Glyph.Circle,
    "rotate-ccw" to Glyph.Circle,
    "x" to Glyph.Diamond,
    "zap" to Glyph.Diamond,
    "zap-off" to Glyph.Diamond,
    "plus" to Glyph.Diamond,
    "arrow-left" to Glyph.Left,
    "reply" to Glyph.Left,
    "arrow-up" to Glyph.Up,
    "tent-tree" to Glyph.Up,
    "share" to Glyph.Up,
    "chevron-right" to Glyph.Right,
    "play" to Glyph.Right,
    "play-fill" to Glyph.Right,
    "send" to Glyph.Right,
    "chevron-down" to Glyph.Down,
    "download" to Glyph.Down,
    "menu" to Glyph.Bar,
    "link" to Glyph.Bar,
    "pause-fill" to Glyph.Post,
    "mic" to Glyph.Post,
    "footprints" to Glyph.Square,
    "video" to Glyph.Square,
    "copy" to Glyph.Square,
    "file-text" to Glyph.Square,
    "square-pen" to Glyph.Square,
    "trash-2" to Glyph.Square,
    "check" to Glyph.Hexagon,
    "hand-heart" to Glyph.Hexagon,
    "heart-handshake" to Glyph.Hexagon,
)

/** Draws the placeholder for the icon [name] in [color] (the text colour when null). */
fun DrawScope.lucideDrawBlock(
    name: String,
    items: List<Pair<String, Map<String, String>>>,
    color: Color?,
    strokeWidth: Float,
    seed: Long,
) {
    // A null color takes Brand.text at the moment of drawing.
    val c = color ?: Brand.text
    val w = size.width
    val h = size.height
    // Corners given as fractions of the icon box.
    fun shape(vararg xy: Float) = drawPath(
        Path().apply {
            // Each x fraction is scaled by the width and each y by the height, so a box that isn't
            // square stretches the polygon; in a 24x24 box the point (0.5, 0.04) lands at (12,
            // 0.96).
            moveTo(xy[0] * w, xy[1] * h)
            // xy must hold an even count of at least two values, because the first pair goes to
            // moveTo and the rest are read in steps of two from index 2.
            for (i in 2 until xy.size step 2) lineTo(xy[i] * w, xy[i + 1] * h)
            // close() adds the last edge back to the first corner, so callers list each corner
            // only once.
            close()
        },
        c,
    )
    when (glyphs[name] ?: Glyph.Circle) {
        // The radius is 0.42 of the shorter side, and the circle is centred in the box by default;
        // a 24x24 box gives a radius of 10.08.
        Glyph.Circle -> drawCircle(c, radius = minOf(w, h) * 0.42f)
        // An inset of 0.14 on each side leaves 0.72 of the box, so on 24x24 the square spans 3.36
        // to 20.64.
        Glyph.Square -> drawRect(c, Offset(w * 0.14f, h * 0.14f), Size(w * 0.72f, h * 0.72f))
        Glyph.Diamond -> shape(0.5f, 0.04f, 0.96f, 0.5f, 0.5f, 0.96f, 0.04f, 0.5f)
        Glyph.Up -> shape(0.5f, 0.08f, 0.94f, 0.9f, 0.06f, 0.9f)
        Glyph.Down -> shape(0.06f, 0.1f, 0.94f, 0.1f, 0.5f, 0.92f)
        Glyph.Left -> shape(0.08f, 0.5f, 0.9f, 0.06f, 0.9f, 0.94f)
        Glyph.Right -> shape(0.92f, 0.5f, 0.1f, 0.06f, 0.1f, 0.94f)
        // The strip is 0.28 of the height and centred, because 0.36 + 0.14 = 0.5; Post is the same
        // strip stood upright.
        Glyph.Bar -> drawRect(c, Offset(w * 0.08f, h * 0.36f), Size(w * 0.84f, h * 0.28f))
        Glyph.Post -> drawRect(c, Offset(w * 0.36f, h * 0.08f), Size(w * 0.28f, h * 0.84f))
        Glyph.Hexagon -> shape(0.27f, 0.08f, 0.73f, 0.08f, 0.96f, 0.5f, 0.73f, 0.92f, 0.27f, 0.92f, 0.04f, 0.5f)
    }
}
