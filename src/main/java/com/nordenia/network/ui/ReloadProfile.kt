/*
 * Reloads a profile by passing all four arguments unchanged to load, which fills profile, link and
 * error.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Profile

internal suspend fun reloadProfile(username: String, profile: MutableState<Profile?>, link: MutableState<String>, error: MutableState<String?>) = load(username, profile, link, error)
