package com.talsavel.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter

// ── Export document ──────────────────────────────────────────────
//
// ExportDocument is the single, format-agnostic description of what a
// user's file will contain: the range plus every day's vocabulary.

/**
 * A complete, self-contained export: the range plus every day's
 * vocabulary. [generated] defaults to today.
 */
data class ExportDocument(
    val range: ExportRange,
    val days: List<ExportDay>,
    val generated: LocalDate = LocalDate.now()
) {
    /** Total words across the range. */
    val wordCount: Int get() = days.sumOf { it.notes.size }

    /** Words that actually carry the user's own note. */
    val noteCount: Int get() = days.sumOf { d -> d.notes.count { it.hasUserNote } }

    val isEmpty: Boolean get() = wordCount == 0

    companion object {
        /**
         * Gathers a document from already-loaded words. Kept pure — no
         * database, no Context. Days with no words are omitted (we
         * iterate the words, not the dates).
         */
        fun gather(
            range: ExportRange,
            words: List<ExportWord>,
            titles: Map<String, String>,
            autoTitle: (String) -> String
        ): ExportDocument {
            // Day keys are sorted as strings, so newest-first holds only for zero-padded
            // YYYY-MM-DD keys: "2026-05-17" precedes "2026-05-09". Each day keeps its words in
            // input order, and groupBy never yields a day with no words.
            val days = words
                .groupBy { it.day }
                .toSortedMap(compareByDescending { it })   // newest day first
                .map { (day, list) ->
                    ExportDay(
                        day = day,
                        title = titles[day] ?: autoTitle(day),
                        notes = list
                    )
                }
            // [generated] is not passed here, so it takes the local date at the moment of
            // gathering.
            return ExportDocument(range = range, days = days)
        }

        /** Pretty "17 May 2026" for a YYYY-MM-DD key; falls back to the key. */
        fun readableDate(day: String): String =
            runCatching { LocalDate.parse(day).format(LONG_DATE) }.getOrDefault(day)

        /**
         * Month names follow the default locale read when the companion is initialised.
         */
        private val LONG_DATE = DateTimeFormatter.ofPattern("d MMMM yyyy")
    }
}
