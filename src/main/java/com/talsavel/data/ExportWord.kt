package com.talsavel.data

/**
 * One looked-up word as it appears in an export: its dictionary entry plus the reader's own
 * note, and the calendar day it belongs to.
 */
data class ExportWord(
    val word: String,
    val partOfSpeech: String,
    /** The dictionary body for this word. */
    val body: String,
    /** The reader's note, verbatim; blank when they never wrote one. */
    val userNote: String,
    /** The day this word is grouped under in the export. */
    val day: String,
    /** The day of the word's most recent look-up. */
    val lastSeenDay: String,
    /** Total look-ups of this word. */
    val lookUps: Int,
) {
    /**
     * A note of only whitespace counts as absent, so the export never prints an empty blockquote
     * for it.
     */
    val hasUserNote: Boolean get() = userNote.isNotBlank()
}
