/*
 * Holds one word search result with its match tier; edit distance defaults to zero.
 */
package com.talsavel.data

data class WordHit(
    val wordId: Long,
    val word: String,
    val partOfSpeech: String,
    val pronunciation: String?,
    val shortSummary: String?,
    val homographIndex: Int,
    val tier: MatchTier,
    val editDistance: Int = 0,
)
