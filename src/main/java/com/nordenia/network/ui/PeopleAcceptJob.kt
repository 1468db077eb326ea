package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope

/** Accepts [person]'s request; their row then shows as connected, or [error] gets the message. */
internal fun peopleAcceptJob(
    person: Api.Connection,
    people: MutableState<List<Api.Connection>>,
    error: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    runCatching { Api.acceptConnection(person.username) }
        .onSuccess { state -> people.value = people.value.map { if (it.username == person.username) it.copy(status = state) else it } }
        .onFailure { error.value = it.message.orEmpty() }
}
