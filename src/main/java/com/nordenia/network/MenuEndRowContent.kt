/*
 * Draws the trailing button of a row: a back button when a menu sits below a non-menu top screen,
 * otherwise a menu toggle that slides the page sideways. Navigation is a list of screens whose
 * last entry is the top, shared with the caller through state holders, as are the slide flag, the
 * revealed screen and the drag offset. Every stack change passes through the sliding check, so
 * taps during an animation do nothing.
 */
package com.nordenia.network

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nordenia.network.ui.RoundButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.MenuEndRowContent(
    scope: CoroutineScope,
    stack: MutableState<List<Screen>>,
    sliding: MutableState<Boolean>,
    reveal: MutableState<Screen?>,
    pageWidth: MutableFloatState,
    drag: MutableFloatState
) {
    // A menu further down the stack means the top screen was opened from it: show a back button
    val hasMenuBelow = stack.value.let { it.last() !is Screen.Menu && it.dropLast(1).any { s -> s is Screen.Menu } }
    if (hasMenuBelow) {
        val onBack = remember {
            {
                // Pops at once with no animation; ifEmpty keeps Feed so the stack is never empty,
                // e.g. [Feed, Menu, Posts] becomes [Feed, Menu].
                if (!sliding.value) stack.value = stack.value.dropLast(1).ifEmpty { listOf(Screen.Feed) }
                Unit
            }
        }
        RoundButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = MaterialTheme.colorScheme.onSecondary)
        }
    } else {
        val onMenu = remember(scope) {
            {
                if (!sliding.value) {
                    if (stack.value.last() is Screen.Menu) {
                        // The screen under the menu is revealed during the slide, e.g. [Feed,
                        // Clubs, Menu] reveals Clubs; a lone [Menu] gives index -1, so Feed.
                        reveal.value = stack.value.getOrNull(stack.value.lastIndex - 1) ?: Screen.Feed
                        // Closing slides right by one page width and pops the menu only after the
                        // animation ends.
                        runSlide(scope, sliding, drag, reveal, 0f, pageWidth.floatValue) {
                            stack.value = stack.value.dropLast(1).ifEmpty { listOf(Screen.Feed) }
                        }
                    } else {
                        reveal.value = Screen.Menu
                        // Opening slides left by one page width, then pushes Menu.
                        runSlide(scope, sliding, drag, reveal, 0f, -pageWidth.floatValue) { stack.value = stack.value + Screen.Menu }
                    }
                }
            }
        }
        RoundButton(onClick = onMenu) {
            MenuEndIcon(stack)(this)
        }
    }
}

// Animates the page offset from [from] to [to], then applies [commit] and clears the slide state,
// as the root's own slide does. Ignored while another slide runs.
internal fun runSlide(
    scope: CoroutineScope,
    sliding: MutableState<Boolean>,
    drag: MutableFloatState,
    reveal: MutableState<Screen?>,
    from: Float,
    to: Float,
    commit: () -> Unit,
) {
    if (sliding.value) return
    // Set before launching so a second tap in the same frame is already refused.
    sliding.value = true
    scope.launch {
        animate(from, to, animationSpec = tween(240)) { value, _ -> drag.floatValue = value }
        // The stack changes before drag snaps back to 0, so the new top screen is in place when
        // the offset resets; sliding clears last.
        commit()
        drag.floatValue = 0f
        reveal.value = null
        sliding.value = false
    }
}
