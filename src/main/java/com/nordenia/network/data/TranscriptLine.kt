/*
 * One timed transcript line, holding its text between start and end.
 */
package com.nordenia.network.data

data class TranscriptLine(val start: Double, val end: Double, val text: String)
