package com.talsavel.data

import com.talsavel.search.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DictionarySearch is the search service over the dictionary DAO.
 * It runs exact-normalized -> prefix -> fuzzy lookups on the IO dispatcher.
 */
class DictionarySearch(private val dao: DictionaryDao) {

    /**
     * Resolve a typed/defined query to Entries. Tries, in order: exact normalized key -> prefix
     * -> fuzzy / edit-distance. The fuzzy stage is the spelling-correction fallback: it is reached
     * only when neither exact nor prefix returned anything, so a word that is missing from the
     * dictionary still finds near matches, while a real hit never gets "corrected" away.
     */
    suspend fun search(query: String, limit: Int = 25): SearchResult = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return@withContext SearchResult(query, MatchTier.NONE, emptyList())
        val normalized = Text.normalize(trimmed)
        // A non-blank query can still normalize to an empty key, so this second guard is needed
        // before any DAO lookup.
        if (normalized.isEmpty()) return@withContext SearchResult(query, MatchTier.NONE, emptyList())

        val exact = dao.lookupExact(normalized, limit)
        // EXACT only when the first hit's word equals the trimmed input verbatim; a key that
        // matches only after normalizing keeps that hit's own tier.
        if (exact.isNotEmpty()) return@withContext SearchResult(query, if (exact.first().word == trimmed) MatchTier.EXACT else exact.first().tier, exact)

        // Prefix matching only for keys of at least 2 characters.
        if (normalized.length >= 2) {
            val pre = dao.prefix(normalized, limit)
            if (pre.isNotEmpty()) return@withContext SearchResult(query, MatchTier.PREFIX, pre)
        }

        // Fuzzy: DAO candidates, re-ranked by true Levenshtein distance.
        val fuzzy = fuzzy(normalized, limit)
        return@withContext SearchResult(query, MatchTier.FUZZY, fuzzy)
    }

    private fun fuzzy(normalized: String, limit: Int): List<WordHit> {
        val maxEdits = Text.maxEditsFor(normalized)
        val candidates = dao.fuzzyCandidates(normalized)
        // Re-rank by true edit distance; keep each word's best (smallest) distance.
        val bestDist = HashMap<Long, Int>()
        // Several candidate keys can share one wordId; only the smallest distance per word is
        // kept.
        for ((key, wordId) in candidates) {
            val d = Text.levenshtein(normalized, key, maxEdits)
            // Distances above maxEdits are dropped, so only words within the edit budget survive.
            if (d > maxEdits) continue
            val prev = bestDist[wordId]
            if (prev == null || d < prev) bestDist[wordId] = d
        }
        if (bestDist.isEmpty()) return emptyList()
        // Stable sort by distance; ties keep HashMap iteration order, not id order.
        val ordered = bestDist.entries.sortedBy { it.value }.take(limit)
        val byId = dao.hitsByIds(ordered.map { it.key }, MatchTier.FUZZY).associateBy { it.wordId }
        // Results follow the distance order above, and ids that hitsByIds does not return are
        // dropped.
        return ordered.mapNotNull { (id, d) -> byId[id]?.copy(editDistance = d) }
    }

    /** Definition / meaning / example search across meaning text. */
    suspend fun searchMeanings(query: String, limit: Int = 20): List<WordHit> = withContext(Dispatchers.IO) { dao.searchMeanings(query, limit) }

    suspend fun entry(wordId: Long): Entry? = withContext(Dispatchers.IO) { dao.entry(wordId) }

    /**
     * Resolve a floating bubble's selected/copied text to a single Entry, handling multi-word selections
     * that are phrases, not single words.
     *
     *  1. Try the whole selection first (catches single headwords and phrases the dictionary has);
     *     a fuzzy suggestion for the whole selection is not accepted here.
     *  2. Otherwise try the words of the selection longest first and take the first exact/prefix hit.
     *  3. Failing that, fall back to the best fuzzy suggestion for the longest word.
     */
    suspend fun lookupSelection(selection: String): Entry? = lookupSelectionResult(selection).entry

    /**
     * Same as [lookupSelection] but also reports whether the match was a fuzzy *suggestion* (spelling
     * correction) rather than an exact/prefix hit.
     */
    suspend fun lookupSelectionResult(selection: String): SelectionResult = withContext(Dispatchers.IO) {
        // Selections are capped at 200 characters before any search.
        val clean = selection.trim().take(200)
        if (clean.isEmpty()) return@withContext SelectionResult(null, false)
        val whole = search(clean, limit = 1)
        if (!whole.isEmpty && !whole.isSuggestion) {
            return@withContext SelectionResult(dao.entry(whole.hits.first().wordId), false)
        }
        // Words of 2 characters or fewer are skipped; "a big elephant" gives ["elephant", "big"],
        // and equal lengths keep selection order.
        val longestFirst = Text.normalize(clean).split(' ')
            .filter { it.length > 2 }
            .sortedByDescending { it.length }
        for (word in longestFirst) {
            val r = search(word, limit = 1)
            if (!r.isEmpty && !r.isSuggestion) return@withContext SelectionResult(dao.entry(r.hits.first().wordId), false)
        }
        // Nothing exact/prefix matched; surface the best fuzzy suggestion on the longest word (labelled).
        val top = longestFirst.firstOrNull() ?: return@withContext SelectionResult(null, false)
        // The exact and prefix stages already failed for this word in the loop, so any hit here
        // comes from the fuzzy stage and is labelled a suggestion.
        val fz = search(top, limit = 1)
        val best = fz.hits.firstOrNull() ?: return@withContext SelectionResult(null, false)
        SelectionResult(dao.entry(best.wordId), true)
    }

    suspend fun suggestions(limit: Int = 12): List<WordHit> = withContext(Dispatchers.IO) { dao.suggestions(limit) }

    /**
     * A missing version entry reads as "unknown", not null.
     */
    suspend fun version(): String = withContext(Dispatchers.IO) { dao.meta("dictionary_version") ?: "unknown" }
    suspend fun wordCount(): Int = withContext(Dispatchers.IO) { dao.wordCount() }

    /** Source/license/attribution metadata of the bundled dictionary; missing values become empty strings. */
    suspend fun attribution(): Attribution = withContext(Dispatchers.IO) {
        Attribution(
            dao.meta("content_source") ?: "",
            dao.meta("content_license") ?: "",
            dao.meta("content_license_url") ?: "",
            dao.meta("attribution") ?: "",
            dao.meta("built_at") ?: ""
        )
    }
}
