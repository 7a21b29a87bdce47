package com.talsavel.search

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/** Text normalization and search helpers. */
object Text {
    private val COMBINING = Regex("\\p{Mn}+")
    private val PUNCTUATION = Regex("[^\\p{L}\\p{N}\\s'-]")
    private val WHITESPACE = Regex("\\s+")
    private val NON_LETTER = Regex("[^a-z]")

    /**
     * These are dropped only from the OR fallback; the AND query keeps them.
     */
    val STOP_WORDS: Set<String> = setOf(
        "a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "in", "is", "it",
        "of", "on", "or", "that", "the", "to", "was", "with", "you", "your",
    )

    /** NFKD-decompose, strip marks, strip punctuation, lowercase, trim, collapse whitespace. */
    fun normalize(input: String?): String {
        if (input.isNullOrEmpty()) return ""
        // NFKD splits "é" into "e" plus a mark, so removing marks leaves "e".
        val decomposed = Normalizer.normalize(input, Normalizer.Form.NFKD)
        return COMBINING.replace(decomposed, "")
            .replace(PUNCTUATION, "")
            .lowercase(Locale.ROOT)
            .trim()
            .replace(WHITESPACE, " ")
    }

    /** Letter set skeleton: normalized, a–z only, distinct letters sorted. */
    fun skeleton(input: String): String =
        normalize(input).replace(NON_LETTER, "").toSortedSet().joinToString("")

    /** First two letters of the normalized input, padded with '_'. */
    fun bucketKey(input: String): String {
        // Digits, apostrophes and hyphens go too: "O'Neil" gives "on", and "a" gives "a_".
        val letters = normalize(input).replace(NON_LETTER, "")
        return when {
            letters.length >= 2 -> letters.substring(0, 2)
            letters.isEmpty() -> "__"
            else -> letters.padEnd(2, '_')
        }
    }

    /** First three letters of the normalized input, padded with '_'. */
    fun bucketKey3(input: String): String {
        val letters = normalize(input).replace(NON_LETTER, "")
        return when {
            letters.length >= 3 -> letters.substring(0, 3)
            letters.isEmpty() -> "___"
            else -> letters.padEnd(3, '_')
        }
    }

    /**
     * Quoted FTS5 arguments for free-text input: all-tokens (AND) first, OR-of-content-tokens as
     * fallback when there is more than one token.
     */
    fun meaningQueries(input: String): List<String> {
        // normalize has already collapsed whitespace, so one space splits it; the filter drops the
        // lone "" from blank input.
        val tokens = normalize(input).split(' ').filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        val quoted = tokens.map { "\"${it.replace("\"", "\"\"")}\"" }
        val queries = mutableListOf(quoted.joinToString(" "))
        if (tokens.size > 1) {
            val content = tokens.zip(quoted).filterNot { it.first in STOP_WORDS }.map { it.second }
            // If every token is a stop word, the OR query uses all tokens. "the cat" gives
            // "\"the\" \"cat\"" and then "\"cat\"".
            val orTerm = (content.ifEmpty { quoted }).joinToString(" OR ")
            queries.add(orTerm)
        }
        return queries
    }

    /** Early-exit Levenshtein; returns maxDistance + 1 once the distance exceeds maxDistance. */
    fun levenshtein(a: String, b: String, maxDistance: Int = 3): Int {
        // The length difference is a lower bound on the distance, so the tables can be skipped.
        if (abs(a.length - b.length) > maxDistance) return maxDistance + 1
        var previous = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)
        for (i in 1..a.length) {
            current[0] = i
            var rowMin = current[0]
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                current[j] = minOf(
                    previous[j] + 1,
                    current[j - 1] + 1,
                    previous[j - 1] + cost,
                )
                if (current[j] < rowMin) rowMin = current[j]
            }
            // A row's minimum never falls in later rows, so once it exceeds maxDistance the final
            // distance must too.
            if (rowMin > maxDistance) return maxDistance + 1
            // Rows are swapped rather than reallocated; after the loop the last computed row is in
            // previous.
            val swap = previous
            previous = current
            current = swap
        }
        // With an empty a no row runs, so this returns b.length.
        return previous[b.length]
    }

    /** Normalized tokens, each quoted for FTS with embedded quotes doubled. */
    fun ftsEscape(input: String): String =
        normalize(input).split(' ').filter { it.isNotEmpty() }
            .joinToString(" ") { "\"${it.replace("\"", "\"\"")}\"" }

    /** Maximum edit distance allowed for a query, capped by its length. */
    fun maxEditsFor(query: String): Int = when {
        // This uses the raw query length, before normalization.
        query.length <= 4 -> 1
        query.length <= 8 -> 2
        else -> 3
    }
}
