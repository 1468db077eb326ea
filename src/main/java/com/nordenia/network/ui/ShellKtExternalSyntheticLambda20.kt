package com.nordenia.network.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda of the shell composable: re-invokes it with the captured arguments.
class ShellKtExternalSyntheticLambda20(
    val tab: NavTab, val onSelect: Function1<NavTab, Unit>,
    val leading: Function2<Modifier, Composer, Unit>,
    val trailing: Function3<Modifier, Composer, Int, Unit>,
    val onClick: Function0<Unit>,
    val spec: HeaderSearchSpec?,
    val content: Function2<Composer, Int, Unit>,
    val onLongClick: Function0<Unit>,
    val compact: Boolean, val expanded: Boolean,
    val body: Function4<PaddingValues, Function0<Unit>, Function0<Unit>, LocationSheetDest?, Unit>,
    val paddingTop: Int, val paddingBottom: Int, val gap: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Arguments go to shellContent positionally, in declaration order, followed by the two invoke
     * arguments. Several parameters share types, so reordering fields would compile yet swap
     * values.
     */
    override fun invoke(p1: Composer?, p2: Int) = shellContent(
        tab, onSelect, leading, trailing, onClick, spec, content, onLongClick, compact, expanded, body,
        paddingTop, paddingBottom, gap, p1, p2,
    )
}
