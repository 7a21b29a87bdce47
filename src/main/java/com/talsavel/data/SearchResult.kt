package com.talsavel.data

/**
 * What a suggestions search returned.
 *
 * When [isSuggestion] is set the hits came from the fuzzy tier: they are not answers to [query]
 * but the closest things the engine does know, a *"did you mean?"* rather than a result.
 */
data class SearchResult(
    val query: String,
    val tier: MatchTier,
    val hits: List<WordHit>
) {
    /**
     * Only the FUZZY tier marks a suggestion, and every other tier counts as a real match.
     */
    val isSuggestion: Boolean
        get() = tier == MatchTier.FUZZY

    val isEmpty: Boolean
        get() = hits.isEmpty()
}
