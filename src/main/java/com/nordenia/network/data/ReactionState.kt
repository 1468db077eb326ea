package com.nordenia.network.data

// Reaction state of a single post: `count` is the total, `mine` the reaction
// keys of the signed-in viewer, `top` the per-reaction tallies, and `timed`
// the (emoji, seconds) reaction events; empty when none were supplied.
data class ReactionState(
    val count: Int,
    val mine: List<String>,
    val top: List<Pair<String, Int>>,
    val timed: List<Pair<String, Double>> = emptyList(),
)
