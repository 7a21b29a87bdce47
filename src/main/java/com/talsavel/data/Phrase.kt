package com.talsavel.data

/**
 * One idiom, tidied for display.
 */
data class Phrase(
    /** The idiom's own spelling. */
    val phrase: String,
    /** What the idiom means. */
    val meaning: String,
    /** A usage line; null when there is none. */
    val example: String?,
)
