/*
 * Runs the library end to end on a throwaway SQLite file: it builds the sample dictionary, opens
 * it read-only, searches each argument and prints the hits and the senses of the first hit. It
 * then prints the word of the day and a Markdown export. Every argument that reaches an entry
 * becomes an ExportWord in the "today" range, so the export lists exactly those words.
 */
package example

import com.talsavel.data.DictionaryDao
import com.talsavel.data.DictionarySearch
import com.talsavel.data.Entry
import com.talsavel.data.ExportDocument
import com.talsavel.data.ExportRange
import com.talsavel.data.ExportWord
import com.talsavel.data.JdbcDb
import com.talsavel.data.MarkdownExport
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The library used as a caller would: looks up each argument in a small sample dictionary, prints
 * the word of the day, then the Markdown export of today's looked-up words.
 */
fun main(args: Array<String>) = runBlocking {
    // SampleDictionary fills this file before it is reopened read-only, and deleteOnExit removes
    // it when the JVM ends.
    val file = File.createTempFile("sample-dictionary", ".db").apply { deleteOnExit() }
    SampleDictionary.create(file)
    JdbcDb.openReadOnly(file).use { db ->
        val dao = DictionaryDao(db)
        val search = DictionarySearch(dao)
        val range = ExportRange.standard().first { it.id == "today" }
        val looked = mutableListOf<ExportWord>()

        for (query in args) {
            val result = search.search(query)
            println("\"$query\": ${result.tier}")
            for (hit in result.hits) {
                println("  ${hit.word} (${hit.partOfSpeech}), edit distance ${hit.editDistance}")
            }
            // Only the top hit is expanded. A query with no hits, or whose entry is missing, is
            // skipped and adds nothing to the export.
            val entry = result.hits.firstOrNull()?.let { search.entry(it.wordId) } ?: continue
            val body = describe(entry)
            println(body.prependIndent("    "))
            // The note is empty and both days are the range's own bounds, so every word falls
            // inside the range that gather is given below.
            looked += ExportWord(entry.word, entry.partOfSpeech, body, "", range.fromDay, range.toDay, 1)
        }

        val wordOfDay = dao.wordOfDay(dao.minWordId())
        println("\nWord of the day: ${wordOfDay?.word} (${wordOfDay?.shortSummary})\n")

        val document = ExportDocument.gather(range, looked, emptyMap()) { "Words of ${ExportDocument.readableDate(it)}" }
        print(MarkdownExport.render(document))
    }
}

/**
 * Each sense is one "number. definition" line, with each of its examples quoted on its own
 * indented line beneath it.
 */
private fun describe(entry: Entry): String = entry.senses.joinToString("\n") { sense ->
    "${sense.senseNumber}. ${sense.simpleDefinition}" + sense.examples.joinToString("") { "\n   \"$it\"" }
}
