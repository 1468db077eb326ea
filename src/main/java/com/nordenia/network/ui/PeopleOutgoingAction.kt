package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cancels the request sent to [person]; their row leaves the list, or [error] gets the message. */
internal class PeopleOutgoingAction(
    private val scope: CoroutineScope,
    private val person: Api.Connection,
    private val people: MutableState<List<Api.Connection>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { Api.removeConnection(person.username) }
                .onSuccess { people.value = people.value.filter { it.username != person.username } }
                .onFailure { error.value = it.message.orEmpty() }
        }
    }
}
