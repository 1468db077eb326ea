/*
 * A no-argument function object that starts the accept job for one connection on each call.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PeopleAcceptAction(
    private val scope: CoroutineScope,
    private val person: Api.Connection,
    private val people: MutableState<List<Api.Connection>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // launch returns immediately, and the job runs asynchronously for as long as scope is
        // active.
        scope.launch(block = peopleAcceptJob(person, people, error))
    }
}
