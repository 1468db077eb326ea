/*
 * Sends a post's watch report with the watched time, the duration in milliseconds (12 s becomes
 * 12000), and whether the loop count exceeded zero and one.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api
import com.nordenia.network.data.Post
import kotlin.jvm.internal.Ref

internal suspend fun watchFeedPost(post: Post, watched: Ref.LongRef, loops: Ref.IntRef) {
  Api.watch(
      post.id,
      watched.element,
      (post.durationSec * 1000).toLong(),
      loops.element > 0,
      loops.element > 1,
  )
}
