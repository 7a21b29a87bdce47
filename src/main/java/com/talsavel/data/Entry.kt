package com.talsavel.data

/** A complete dictionary entry: header + senses + relations + forms + phrases. */
data class Entry(
    val wordId: Long,
    val word: String,
    val pronunciation: String?,
    val ipa: String?,
    val partOfSpeech: String,
    val difficulty: Int,
    val isCommon: Boolean,
    val variant: String,

    val shortSummary: String?,
    val homographIndex: Int,
    val senses: List<Sense>,
    val synonyms: List<String>,
    val antonyms: List<String>,
    val forms: List<WordForm>,
    val phrases: List<Phrase>,
) {
    /** The first sense, or null when there are none. */
    val primarySense: Sense? get() = senses.firstOrNull()

    /**
     * False for an empty list and for exactly one sense; primarySense is null only when senses is
     * empty.
     */
    val hasMoreThanOneSense: Boolean get() = senses.size > 1
}
