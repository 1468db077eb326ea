package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.Comment

// A failed request keeps the replies already loaded for the comment, or stores an empty list
internal suspend fun loadReplies(comment: Comment, repliesState: MutableState<Map<String, List<Comment>>>) { repliesState.value = repliesState.value + (comment.id to runCatching { Api.replies(comment.id) }.getOrElse { repliesState.value[comment.id].orEmpty() }) }
