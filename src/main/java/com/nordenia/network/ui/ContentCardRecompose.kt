package com.nordenia.network.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: re-runs the composable with the arguments it captured.
class ContentCardRecompose(
    val title: String,
    val body: String,
    val action: String,
    val line: String?,
    val empty: String,
    val busy: Boolean,
    val onAction: () -> Unit,
    val modifier: Modifier,
    val open: Boolean,
    val leading: @Composable () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer?, Int?, Any> {
    /**
     * composer and force come from the runtime on each recomposition; every other argument is the
     * value captured when this callback was built.
     */
    override fun invoke(composer: Composer?, force: Int?): Any {
        return recomposeContentCard(title,body,action,line,empty,busy,onAction,modifier,open,leading,changed,defaults,composer, force, )
    }
}
