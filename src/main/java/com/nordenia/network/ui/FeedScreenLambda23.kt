package com.nordenia.network.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: re-runs the composable with the arguments it captured.
class FeedScreenLambda23(
    val arg0: String,
    val arg1: String,
    val arg2: String,
    val arg3: String?,
    val arg4: String,
    val arg5: Boolean,
    val arg6: () -> Unit,
    val arg7: Modifier,
    val arg8: Boolean,
    val arg9: @Composable () -> Unit,
    val arg10: Int,
    val arg11: Int,
) : Function2<Composer?, Int?, Any> {
    /**
     * p1 and p2 come from the runtime on each recomposition; every other argument is the value
     * captured when this callback was built.
     */
    override fun invoke(p1: Composer?, p2: Int?): Any {
        return recomposeContentCard(arg0,arg1,arg2,arg3,arg4,arg5,arg6,arg7,arg8,arg9,arg10,arg11,p1, p2, )
    }
}
