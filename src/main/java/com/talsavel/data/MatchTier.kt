package com.talsavel.data

/**
 * How a captured string relates to a dictionary word.
 */
enum class MatchTier { EXACT, NORMALIZED, PREFIX, FORM, FUZZY, MEANING, NONE }
