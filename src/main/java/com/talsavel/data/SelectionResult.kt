package com.talsavel.data

/**
 * The one entry to open for a query, plus whether that entry is only a guess.
 */
data class SelectionResult(
    /** The entry to open; null when there is none. */
    val entry: Entry?,
    /** True when [entry] is a guess, the best of the *"did you mean?"* list rather than a
     * confirmed match. */
    val isSuggestion: Boolean
)
