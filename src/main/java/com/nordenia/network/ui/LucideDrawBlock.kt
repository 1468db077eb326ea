package com.nordenia.network.ui

import androidx.compose.ui.graphics.Color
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
     * Forwards the stored arguments unchanged, so an instance works wherever a (DrawScope) -> Unit
     * lambda is accepted.
     */
    override fun invoke(p1: DrawScope) {
        p1.lucideDrawBlock(name, items, color, strokeWidth, seed)
    }
}
