package com.talsavel.data

import java.io.OutputStream

/**
 * Renders an [ExportDocument] as a Markdown file: one `##` heading per day, one `###` per word.
 *
 * The user's own notes are included and marked with a `>` blockquote.
 *
 * The WordNet attribution is printed once, in the header, not beside each word.
 *
 * The body is emitted as stored, only trimmed at its ends.
 */
object MarkdownExport {

    fun render(document: ExportDocument): String = buildString {
        append("# TalsaVel — ").append(document.range.label).append("\n\n")

        append(ExportDocument.readableDate(document.range.fromDay))
        // A single-day range shows one date rather than a range of two equal dates.
        if (document.range.fromDay != document.range.toDay) {
            append(" – ").append(ExportDocument.readableDate(document.range.toDay))
        }
        append(" · ").append(document.wordCount).append(' ')
        append(if (document.wordCount == 1) "word" else "words")
        if (document.noteCount > 0) append(" · ").append(document.noteCount).append(" with your notes")
        append("\n\n")

        append("*Definitions from Open English WordNet 2024, CC BY 4.0.*\n")

        if (document.isEmpty) append("\nNothing was looked up in this period.\n")

        for (day in document.days) {
            // Titles are folded to one line because a newline would end the heading.
            append("\n## ").append(day.title.oneLine()).append("\n\n")

            append("*").append(ExportDocument.readableDate(day.day))
            append(" · ").append(day.notes.size).append(' ')
            append(if (day.notes.size == 1) "word" else "words").append("*\n")

            for (word in day.notes) {
                append("\n### ").append(word.word.oneLine())
                // E.g. "phrasal_verb" prints as "phrasal verb"; a blank part of speech leaves out
                // the parenthesis.
                val pos = word.partOfSpeech.replace('_', ' ').trim()
                if (pos.isNotEmpty()) append(" *(").append(pos).append(")*")
                append('\n')

                val body = word.body.trim()
                if (body.isNotEmpty()) append('\n').append(body).append('\n')

                if (word.hasUserNote) {
                    append('\n')
                    // Every line of a multi-line note is quoted; a bare continuation line would
                    // escape the blockquote into a plain paragraph.
                    for (line in word.userNote.trim().lines()) {
                        // Blank note lines become a bare ">" so the note stays one blockquote
                        // instead of splitting.
                        append(if (line.isBlank()) ">" else "> ${line.trimEnd()}").append('\n')
                    }
                }
            }
        }
    }

    /**
     * Encodes as UTF-8 and flushes, but leaves the stream open for the caller to close.
     */
    fun write(document: ExportDocument, out: OutputStream) =
        out.write(render(document).toByteArray()).also { out.flush() }

    /** A heading or label is ONE line. */
    private fun String.oneLine(): String = replace(Regex("\\s*\\n\\s*"), " ").trim()
}
