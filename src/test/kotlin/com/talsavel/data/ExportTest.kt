/*
 * Checks the export path. ExportRange builds dated windows relative to a fixed today,
 * ExportDocument.gather groups looked-up words into days within a range, and MarkdownExport
 * renders or streams that document. The tests pin exact day strings, labels, file names and the
 * full Markdown text, so any formatting change shows up here.
 */
package com.talsavel.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.time.LocalDate

/** Jobs 10 to 12: export ranges, gathering a document and its Markdown. */
class ExportTest {

    /**
     * A fixed today keeps every expected day string stable whatever the real clock reads.
     */
    private val today = LocalDate.of(2026, 5, 17)

    /**
     * Every word shares an underscored part of speech and a padded definition, so the Markdown
     * test can show both are tidied on output.
     */
    private fun word(word: String, day: String, note: String = "") =
        ExportWord(word, "phrasal_verb", "  to leave\n", note, day, day, 1)

    @Test fun `standard ranges are inclusive windows ending today`() {
        // The earliest day bounds only "all". "last7" and "last30" count today, so they start 6
        // and 29 days back.
        val ranges = ExportRange.standard(today, earliest = LocalDate.of(2026, 1, 3)).associateBy { it.id }
        fun span(id: String) = ranges.getValue(id).let { it.fromDay to it.toDay }
        assertEquals("2026-05-17" to "2026-05-17", span("today"))
        assertEquals("2026-05-16" to "2026-05-16", span("yesterday"))
        assertEquals("2026-05-11" to "2026-05-17", span("last7"))
        assertEquals("2026-04-18" to "2026-05-17", span("last30"))
        assertEquals("2026-05-01" to "2026-05-17", span("month"))
        assertEquals("2026-04-01" to "2026-04-30", span("lastmonth"))
        assertEquals("2026-01-01" to "2026-05-17", span("year"))
        assertEquals("2026-01-03" to "2026-05-17", span("all"))
        assertEquals("talsavel-last-7-days-2026-05-17.md", ranges.getValue("last7").fileName("md", today))
    }

    @Test fun `range edges - a 31st, a future earliest, months and a reversed custom span`() {
        // From the 31st of a month, "lastmonth" still spans the whole previous month and ends on
        // its real last day.
        val lastMonth = ExportRange.standard(LocalDate.of(2026, 3, 31)).first { it.id == "lastmonth" }
        assertEquals("2026-02-01" to "2026-02-28", lastMonth.fromDay to lastMonth.toDay)
        // An earliest day after today is clamped, so the last range starts today.
        assertEquals(today, ExportRange.standard(today, earliest = today.plusDays(3)).last().from)

        // Malformed days are dropped and the rest group into whole months, newest first, each
        // ending on the month's last day.
        val months = ExportRange.months(listOf("2026-03-04", "bad", "2026-05-01", "2026-03-30"))
        assertEquals(listOf("month-2026-05-01", "month-2026-03-01"), months.map { it.id })
        assertEquals("2026-03-31", months[1].toDay)

        // A reversed pick is swapped, so it equals the same span given in order.
        val picked = ExportRange.custom(LocalDate.of(2026, 5, 9), LocalDate.of(2026, 5, 2))
        assertEquals(ExportRange.custom(LocalDate.of(2026, 5, 2), LocalDate.of(2026, 5, 9)), picked)
        assertEquals("2026-05-02" to "2026-05-09", picked.fromDay to picked.toDay)
        assertEquals("2 May 2026", ExportRange.custom(today.minusDays(15), today.minusDays(15)).label)
        // With the label reduced to a dash, the file name uses "words" in its place.
        assertEquals("talsavel-words-2026-05-17.txt", picked.copy(label = "—").fileName("txt", today))
    }

    /**
     * A saved title wins for its day and the other days take the lambda's title. A whitespace-only
     * note does not count, so three words give one note.
     */
    @Test fun `gather puts the newest day first with saved or auto titles and counts`() {
        val range = ExportRange.custom(LocalDate.of(2026, 5, 9), today)
        val doc = ExportDocument.gather(
            range,
            listOf(word("a", "2026-05-09", "mine"), word("b", "2026-05-17"), word("c", "2026-05-09", " \n ")),
            titles = mapOf("2026-05-17" to "Sunday"),
        ) { "Auto " + ExportDocument.readableDate(it) }
        assertEquals(listOf("Sunday", "Auto 9 May 2026"), doc.days.map { it.title })
        assertEquals(listOf("a", "c"), doc.days[1].notes.map { it.word })
        assertEquals(3 to 1, doc.wordCount to doc.noteCount)
        // Text that is not a day is returned unchanged.
        assertEquals("not-a-day", ExportDocument.readableDate("not-a-day"))
    }

    @Test fun `markdown has a heading per day and word and notes as one blockquote`() {
        val range = ExportRange.custom(LocalDate.of(2026, 5, 9), today)
        // Newlines in the word and in the title become spaces. The note's blank line becomes a
        // bare ">" and its trailing spaces are dropped.
        val doc = ExportDocument.gather(range, listOf(word("set\noff", "2026-05-09", "first\n\nsecond  ")), emptyMap()) { "Day\n$it" }
        val expected = """
            # TalsaVel — 9 May 2026 to 17 May 2026

            9 May 2026 – 17 May 2026 · 1 word · 1 with your notes

            *Definitions from Open English WordNet 2024, CC BY 4.0.*

            ## Day 2026-05-09

            *9 May 2026 · 1 word*

            ### set off *(phrasal verb)*

            to leave

            > first
            >
            > second

        """.trimIndent()
        assertEquals(expected, MarkdownExport.render(doc))
        // write must stream exactly what render returns, encoded as UTF-8.
        val out = ByteArrayOutputStream()
        MarkdownExport.write(doc, out)
        assertEquals(expected, out.toString(Charsets.UTF_8))
    }

    @Test fun `an empty one-day range shows one date and says nothing was looked up`() {
        // first() is the "today" range. With a single day the header shows one date, and the body
        // ends with the empty-period line.
        val range = ExportRange.standard(today).first()
        val text = MarkdownExport.render(ExportDocument.gather(range, emptyList(), emptyMap()) { it })
        assertTrue(text.contains("\n17 May 2026 · 0 words\n"), text)
        assertTrue(text.endsWith("\nNothing was looked up in this period.\n"), text)
    }
}
