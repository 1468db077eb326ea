package com.nordenia.network.ui

import com.nordenia.network.data.Api

/**
 * Connects to or disconnects from the owner and stores the resulting phase;
 * if the request fails, the previous phase is restored.
 */
internal suspend fun ownerFollowDotRequest(ownerId: String, was: String, username: String) {
    OwnerLinks.map[ownerId] = runCatching {
        // Both "connected" and "out" remove the link; any other phase sends a request.
        if (was == "connected" || was == "out") { Api.removeConnection(username); "none" }
        else Api.requestConnection(username)
    }.getOrDefault(was)
}
