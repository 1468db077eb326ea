/*
 * Draws one post cell of a lazy grid as a rounded card: the item at index is cast to Post and
 * shown with its poster, a dark bottom band and its caption on top. Pointer input is handed to
 * detectPostTaps along with the haptics, the menu state, the open callback, the shown posts, the
 * index and the profile.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordenia.network.data.Post
import com.nordenia.network.data.Profile

internal class ProfileItemsIndexedContent(
    private val items: List<Any>,
    private val haptic: Haptics,
    private val onOpen: (List<Post>, Int) -> Unit,
    private val shown: List<Post>,
    private val p: Profile,
    private val menuFor: MutableState<Post?>,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // Any item that is not a Post throws ClassCastException here.
        val post = items[index] as Post

        Box(
            Modifier
                .aspectRatio(0.5625f)
                .clip(RoundedCornerShape(22.dp))
                .background(Brand.surface2)
                .pointerInput(post.id, index) { detectPostTaps(haptic, post, menuFor, onOpen, shown, index, p) },
        ) {
            // With no poster URL, the surface2 background stays visible.
            post.posterUrl?.let { AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(64.dp).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)))))
            TileTitle(post.caption, post.id, Modifier.align(Alignment.BottomCenter).padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp))
        }
    }
}
