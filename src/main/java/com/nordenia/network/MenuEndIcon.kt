/*
 * Draws the end icon of a bar at 17 dp in the brand text color. It shows arrow-left when the top
 * of the shared stack is a Screen.Menu, and the menu icon otherwise.
 */
package com.nordenia.network

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.nordenia.network.ui.Brand
import com.nordenia.network.ui.Lucide

class MenuEndIcon(private val stack: MutableState<List<Screen>>) :
    @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // The stack must not be empty, since last() throws on an empty list.
        Lucide(
            if (stack.value.last() is Screen.Menu)
                "arrow-left"
            else
                "menu",
            size = 17.dp, color = Brand.text,
        )
    }
}
