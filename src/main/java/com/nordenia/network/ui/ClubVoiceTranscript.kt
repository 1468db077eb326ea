package com.nordenia.network.ui

import com.nordenia.network.data.Api

/** Re-lists the club's items to read this voice message's current transcript status
 *  and text (both null if the message is no longer listed). */
internal suspend fun clubVoiceTranscript(id: String, cell: ClubCell.Voice): Pair<String?, String?> {
    // Looks the message up by voice id among the items in the second part of the listing.
    val t = Api.clubItems(id).second.find { it.id == cell.voice.id }
    return t?.transcriptStatus to t?.transcript
}
