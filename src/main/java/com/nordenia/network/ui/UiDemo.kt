package com.nordenia.network.ui

/** Switches that open the comments sheet, the picker or the menu for UI demos. */
object UiDemo {
    /**
     * Plain vars, not Compose state, so assigning them triggers no recomposition.
     */
    var openComments = false
    var openPicker = false
    var openMenu = false
}
