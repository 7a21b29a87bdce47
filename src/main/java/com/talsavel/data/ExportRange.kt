package com.talsavel.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter

// ── Export range ─────────────────────────────────────────────────
//
// Every export is scoped to a contiguous, inclusive date window,
// offered by name ("last 7 days", "this month") rather than typed dates.

/**
 * A named, inclusive date window: [from]..[to]. Built from the local
 * "today" so "last 7 days" means the seven days ending today, not
 * seven 24-hour blocks.
 */
data class ExportRange(
    val id: String,
    val label: String,
    val from: LocalDate,
    val to: LocalDate
) {
    /** Inclusive lower bound as a YYYY-MM-DD day key. */
    val fromDay: String get() = from.toString()

    /** Inclusive upper bound as a YYYY-MM-DD day key. */
    val toDay: String get() = to.toString()

    /**
     * Filename stem, e.g. `talsavel-last-7-days-2026-05-11.md`. Slugging
     * the label keeps names free of slashes and spaces while still being
     * human-readable.
     */
    fun fileName(extension: String, today: LocalDate = LocalDate.now()): String {
        // Any run of characters outside a-z and 0-9, accented letters included, becomes one
        // hyphen: "Last 7 days" gives "last-7-days". A label with no such characters falls back to
        // "words".
        val slug = label.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "words" }
        // The date is the export day in ISO form, not the end of the range.
        return "talsavel-$slug-$today.$extension"
    }

    companion object {
        private val MONTH = DateTimeFormatter.ofPattern("MMMM yyyy")

        /**
         * The standard menu. "All time" starts at the earliest word we
         * know about (passed in), or today when none is given.
         */
        fun standard(today: LocalDate = LocalDate.now(), earliest: LocalDate? = null): List<ExportRange> {
            val earliestDay = earliest ?: today
            // Windows are inclusive, so "Last 7 days" starts six days back: today 2026-05-17 gives
            // 2026-05-11 to 2026-05-17. For "Last month", minusMonths clamps the day before
            // withDayOfMonth(1) runs, so 2026-03-31 yields 2026-02-01 to 2026-02-28. minOf keeps
            // "All time" from starting after today when [earliest] lies in the future.
            return listOf(
                ExportRange("today", "Today", today, today),
                ExportRange("yesterday", "Yesterday", today.minusDays(1), today.minusDays(1)),
                ExportRange("last7", "Last 7 days", today.minusDays(6), today),
                ExportRange("last30", "Last 30 days", today.minusDays(29), today),
                ExportRange("month", "This month", today.withDayOfMonth(1), today),
                ExportRange(
                    "lastmonth", "Last month",
                    today.minusMonths(1).withDayOfMonth(1),
                    today.withDayOfMonth(1).minusDays(1)
                ),
                ExportRange("year", "This year", today.withDayOfYear(1), today),
                ExportRange("all", "All time", minOf(earliestDay, today), today)
            )
        }

        /**
         * One range per calendar month present in [days], newest first.
         * Unparseable day keys are skipped.
         */
        fun months(days: List<String>): List<ExportRange> =
            days.mapNotNull { day -> runCatching { LocalDate.parse(day) }.getOrNull() }
                .map { it.withDayOfMonth(1) }
                .distinct()
                .sortedDescending()
                .map { monthStart ->
                    ExportRange(
                        id = "month-$monthStart",
                        label = monthStart.format(MONTH),
                        from = monthStart,
                        to = monthStart.plusMonths(1).minusDays(1)
                    )
                }

        /**
         * A user-picked window. Endpoints are normalised so a range
         * chosen end-to-start still produces a non-inverted span.
         */
        fun custom(from: LocalDate, to: LocalDate): ExportRange {
            val lo = minOf(from, to)
            val hi = maxOf(from, to)
            val fmt = DateTimeFormatter.ofPattern("d MMM yyyy")
            val label = if (lo == hi) lo.format(fmt) else "${lo.format(fmt)} to ${hi.format(fmt)}"
            // The id holds both normalised ISO dates, so picking the same span in either order
            // gives the same id.
            return ExportRange("custom-$lo-$hi", label, lo, hi)
        }
    }
}
