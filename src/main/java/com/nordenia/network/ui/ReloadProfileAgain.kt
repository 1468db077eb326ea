/*
 * Reloads a profile a second time by passing all four arguments unchanged to load.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Profile

internal suspend fun reloadProfileAgain(username: String, profile: MutableState<Profile?>, link: MutableState<String>, error: MutableState<String?>) = load(username, profile, link, error)
