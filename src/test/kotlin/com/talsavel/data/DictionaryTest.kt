/*
 * Exercises DictionaryDao and DictionarySearch against one sample dictionary, opened read-only.
 * The companion object builds the file, connection, DAO and search once for the whole class. After
 * all tests it closes the connection and deletes the file, so tests must not write and may run in
 * any order. The checks cover search tiers, meaning search, entry assembly, selection lookup,
 * suggestions, meta facts, the defaults of an empty dictionary, and the id walks behind the word
 * of the day and discovery words.
 */
package com.talsavel.data

import example.SampleDictionary
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.sql.SQLException

/** Jobs 1 to 9 on the sample dictionary, opened read-only and joined as the example joins it. */
class DictionaryTest {

    /**
     * The dictionary is shared across tests so it is built once. The connection is closed before
     * the file is deleted.
     */
    companion object {
        private val file = SampleDictionary.create(File.createTempFile("dictionary", ".db"))
        private val db = JdbcDb.openReadOnly(file)
        private val dao = DictionaryDao(db)
        private val search = DictionarySearch(dao)

        @JvmStatic @AfterAll fun close() { db.close(); file.delete() }
    }

    private fun words(hits: List<WordHit>) = hits.map { it.word }

    @Test fun `opens read-only - rows read back and a write is refused`() {
        db.rawQuery("SELECT word FROM words WHERE word_id = ?", arrayOf("5")).use { c ->
            assertTrue(c.moveToNext())
            assertEquals("elephant", c.getString(0))
            assertFalse(c.moveToNext())
        }
        // The refused DELETE shows the connection cannot write, and the count after it confirms
        // all seven words are still there.
        assertThrows<SQLException> { db.rawQuery("DELETE FROM words", null) }
        assertEquals(7, dao.wordCount())
    }

    @Test fun `search gives each tier`() = runBlocking {
        // Surrounding spaces are ignored. The two "bank" rows come back with homograph 2 (word id
        // 3) first, so hits follow neither id order nor homograph order.
        val exact = search.search(" bank ")
        assertEquals(MatchTier.EXACT, exact.tier)
        assertEquals(listOf(2, 1), exact.hits.map { it.homographIndex })
        assertEquals(MatchTier.EXACT, search.search("café").tier)
        // Uppercase without the accent misses the exact tier and is found through the normalized
        // key.
        assertEquals(MatchTier.NORMALIZED to listOf("café"), search.search("CAFE").let { it.tier to words(it.hits) })
        // "ran" exists only in word_forms, so it reaches "run" through its form lookup row.
        assertEquals(MatchTier.FORM to listOf("run"), search.search("ran").let { it.tier to words(it.hits) })
        assertEquals(MatchTier.PREFIX to listOf("elephant"), search.search("Eleph").let { it.tier to words(it.hits) })
        // "elefant" starts no key, so search falls back to fuzzy matching and flags the result as
        // a suggestion. Replacing f with p and inserting h is two edits, hence the distance of 2.
        val fuzzy = search.search("elefant")
        assertEquals(MatchTier.FUZZY, fuzzy.tier)
        assertTrue(fuzzy.isSuggestion)
        assertEquals("elephant" to 2, fuzzy.hits.single().let { it.word to it.editDistance })
        // "apl" starts no key, so the k2 bucket serves instead.
        assertEquals("apple" to 1, search.search("aple").hits.single().let { it.word to it.editDistance })
    }

    /**
     * Queries with no letters give NONE. A lettered query that matches nothing still reports
     * FUZZY, so the two kinds of empty result can be told apart.
     */
    @Test fun `blank or punctuation-only query gives NONE and no hits`() = runBlocking {
        for (query in listOf("", "   ", "?!…")) {
            val r = search.search(query)
            assertEquals(MatchTier.NONE, r.tier)
            assertTrue(r.isEmpty)
        }
        val unknown = search.search("zzzzzz")
        assertEquals(MatchTier.FUZZY, unknown.tier)
        assertTrue(unknown.isEmpty)
    }

    @Test fun `meaning search takes all words first, then any content word`() = runBlocking {
        assertEquals(listOf("elephant"), words(search.searchMeanings("large animal")))
        // Called on the DAO directly with a limit of 5, meaning search gives the same single hit
        // as the search facade.
        assertEquals(listOf("elephant"), words(dao.searchMeanings("large animal", 5)))
        // No sense holds both words; "the" is a stop word, so the river bank is not found.
        assertEquals(setOf("apple", "elephant"), words(search.searchMeanings("the large fruit")).toSet())
        assertTrue(search.searchMeanings("  ").isEmpty())
    }

    /**
     * The sample inserts definition 7 before 6, and elephant's examples in reverse, so these
     * checks show the entry sorts senses and examples itself.
     */
    @Test fun `entry holds senses, examples and relations in order`() = runBlocking {
        val run = search.entry(6)!!
        assertEquals(listOf(1, 2), run.senses.map { it.senseNumber })
        assertEquals(listOf("I run every morning."), run.primarySense!!.examples)
        assertEquals("formal", run.senses[1].register)
        assertEquals(listOf("sprint", "dash"), run.synonyms)
        assertEquals(listOf("walk"), run.antonyms)
        assertEquals(WordForm("ran", "past"), run.forms.first())
        assertEquals(Phrase("run out", "to have none left", null), run.phrases.single())
        assertEquals("both", run.variant)

        val elephant = search.entry(5)!!
        assertEquals(listOf("An elephant never forgets.", "The elephant lifted the log."), elephant.senses.single().examples)
        assertEquals("both", elephant.variant) // stored as NULL
        assertEquals("/ˈɛləfənt/", elephant.ipa)
        assertEquals(3, elephant.difficulty)
        assertFalse(elephant.isCommon)
        assertNull(search.entry(999))
    }

    /**
     * A whole selection that is a word resolves unflagged. Otherwise its words are tried longest
     * first, and a fuzzy guess is returned, flagged, only when no word matches outright.
     */
    @Test fun `selection resolves whole, then its longest words, then a flagged guess`() = runBlocking {
        assertEquals(SelectionResult(search.entry(6), false), search.lookupSelectionResult("  run "))
        assertEquals("elephant", search.lookupSelection("an elephant ran away")?.word)
        val guess = search.lookupSelectionResult("an elefant ran")
        assertEquals("run", guess.entry?.word) // "ran" is a real form, so it wins over the guess
        val onlyGuess = search.lookupSelectionResult("an elefant")
        assertEquals("elephant" to true, onlyGuess.entry?.word to onlyGuess.isSuggestion)
        assertEquals(SelectionResult(null, false), search.lookupSelectionResult("   "))
        // Neither word gives even a guess, so the result is a null entry, unflagged.
        assertEquals(SelectionResult(null, false), search.lookupSelectionResult("xq zzzzzz"))
    }

    /**
     * café is excluded and bank appears once, as homograph 2. The common words apple, bank and run
     * come before elephant and quick, and the argument caps the count.
     */
    @Test fun `suggestions are clean words, one per headword, common first`() = runBlocking {
        val hits = search.suggestions()
        assertEquals(listOf("apple", "bank", "run", "elephant", "quick"), words(hits))
        assertEquals(2, hits[1].homographIndex)
        assertEquals(listOf("apple", "bank"), words(search.suggestions(2)))
    }

    /**
     * Attribution fields with no meta row read as empty strings, here the third and the fifth.
     */
    @Test fun `dictionary facts read meta, missing values read empty`() = runBlocking {
        assertEquals("2026.12", search.version())
        assertEquals(7, search.wordCount())
        assertEquals(
            Attribution("Sample words", "CC BY 4.0", "", "Sample entries written for the example.", ""),
            search.attribution()
        )
    }

    /**
     * The store is built without words, so every table exists but is empty. The version falls back
     * to "unknown", the ids to 0 and the word of the day to null.
     */
    @Test fun `an empty dictionary reads unknown, zero and nothing`() = runBlocking {
        val empty = SampleDictionary.create(File.createTempFile("empty", ".db"), withWords = false)
        JdbcDb.openReadOnly(empty).use { db ->
            val emptyDao = DictionaryDao(db)
            val emptySearch = DictionarySearch(emptyDao)
            assertEquals("unknown", emptySearch.version())
            assertEquals(Attribution("", "", "", "", ""), emptySearch.attribution())
            assertEquals(0, emptySearch.wordCount())
            assertEquals(0L to 0L, emptyDao.minWordId() to emptyDao.maxWordId())
            assertNull(emptyDao.wordOfDay(0))
        }
        empty.delete()
        // The trailing Unit makes the runBlocking block, and so the test method, return Unit
        // rather than the Boolean from delete, as JUnit requires.
        Unit
    }

    /**
     * Starting from 6, word 6 is passed over and quick (7) is chosen. Starting from 8, past the
     * maximum id of 7, the walk wraps to the start and reaches elephant again.
     */
    @Test fun `word of the day is the first qualifying word from the start id and wraps`() {
        assertEquals(1L to 7L, dao.minWordId() to dao.maxWordId())
        assertEquals("elephant", dao.wordOfDay(dao.minWordId())?.word) // café (4) is not a clean word
        assertEquals("quick", dao.wordOfDay(6)?.word)
        assertEquals("elephant", dao.wordOfDay(8)?.word)
    }

    /**
     * Starting from 8, the walk finds no word and returns null instead of wrapping. bandOf gives 4
     * for quick (7) and 3 for an id that has no word.
     */
    @Test fun `discovery word keeps to its band and does not wrap`() {
        assertEquals("quick", dao.discoveryWord(1, 4, 4)?.word)
        assertEquals("apple", dao.discoveryWord(1, 1, 2)?.word)
        assertNull(dao.discoveryWord(8, 1, 5))
        assertEquals(4, dao.bandOf(7))
        assertEquals(3, dao.bandOf(999))
    }
}
