package com.nordenia.network.ui

import com.nordenia.network.data.Api

/** Asks the server to transcribe this voice message and returns the result. */
internal suspend fun transcribeVoice(cell: ClubCell.Voice): String {
    return Api.transcribeClubVoice(cell.voice.id)
}
