package com.nordenia.network.data

// Full transcript text plus its timed lines.
data class Transcript(val text: String, val lines: List<TranscriptLine>)
