package com.nordenia.network.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import com.nordenia.network.data.Api

/**
 * Forwards the subcompose measure pass to the club detail layout.
 */
class ClubsScreenLambda19(
    private val header: Function3<() -> Unit, String, Boolean, Unit>,
    private val members: List<Api.ClubMember>,
    private val admins: List<String>,
    private val club: Api.Club,
    private val posts: List<Api.FeedPost>,
    private val events: List<Api.ClubEvent>,
    private val query: String,
    private val haptics: Haptics,
    private val selectedTab: MutableState<Int>,
    private val context: Context,
    private val showSearch: MutableState<Boolean>,
    private val currentUserId: String,
    private val content: Function2<Int, Boolean, Unit>
) : Function2<SubcomposeMeasureScope, Constraints, MeasureResult> {
    override fun invoke(subcompose: SubcomposeMeasureScope, constraints: Constraints): MeasureResult {
        // The measure pass may run more than once per frame. Each call reuses the captured values,
        // and only subcompose and constraints change. query and currentUserId are both String, so
        // keep the argument order exactly matched.
        return measureClubDetail(header, members, admins, club, posts, events, query, haptics, selectedTab, context, showSearch, currentUserId, content, subcompose, constraints)
    }
}
