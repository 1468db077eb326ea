/*
 * Feeds ClubTabs the current tab, routes its tab changes to setTab and its trailing action to
 * setCreating(creating, true).
 */
package com.nordenia.network.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClubTabsContent(
    tab: MutableState<String>,
    creating: MutableState<Boolean>,
) {
    ClubTabs(selectedTab(tab), { setTab(tab, it) }) { setCreating(creating, true) }
}
