package com.nordenia.network.ui

import com.nordenia.network.data.Api

/** Asks the server to transcribe this voice message and returns the result. */
internal suspend fun transcribeVoice(cell: ClubCell): String {
    // The cell must be a Voice; any other cell throws here.
    val voiceId = (cell as ClubCell.Voice).voice.id
    return Api.transcribeClubVoice(voiceId)
}
