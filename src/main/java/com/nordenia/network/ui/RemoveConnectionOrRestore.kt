/*
 * Removes a connection on the server and, if the request throws, puts the link state back.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

private suspend fun removeConnectionOrRestore(name: String, was: String, link: MutableState<String>, error: MutableState<String?>) {
    // On any throw, link reverts to was and error takes the exception message.
    runCatching { Api.removeConnection(name) }.onFailure { link.value = was; error.value = it.message }
}
