package com.nordenia.network.ui

import androidx.compose.runtime.Composer
import com.nordenia.network.data.Author

// Recompose callback: re-runs the composable with the arguments it captured.
class FeedScreenLambda35(
    val arg0: String?,
    val arg1: String,
    val arg2: String?,
    val arg3: Int,
    val arg4: String,
    val arg5: String?,
    val arg6: Author,
    val arg7: Boolean,
    val arg8: Author,
    val arg9: Boolean,
    val arg10: (String) -> Unit,
    val arg11: () -> Unit,
    val arg12: () -> Unit,
    val arg13: Int,
    val arg14: Int,
    val arg15: Int,
) : Function2<Composer?, Int?, Any> {
    override fun invoke(p1: Composer?, p2: Int?): Any {
        // Argument order must match recomposeAuthorCard's parameters exactly; only p1 and p2
        // change between calls, the sixteen captured values never do.
        return recomposeAuthorCard(arg0,arg1,arg2,arg3,arg4,arg5,arg6,arg7,arg8,arg9,arg10,arg11,arg12,arg13,arg14,arg15,p1, p2, )
    }
}
