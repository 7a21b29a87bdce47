/*
 * Reads the dictionary database through a Db handle with raw SQL, turning rows of the words table
 * into WordHit values tagged with a MatchTier, or assembling one full Entry from several tables.
 * Search runs through exact key lookup ranked by weight, FTS prefix matching on headwords, fuzzy
 * candidates gathered by length-bounded bucket and skeleton keys, and bm25 meaning search;
 * hitsByIds turns candidate word ids back into hits. Browsing helpers pick a word of the day, a
 * discovery word within a frequency band, and suggestions, all filtered by the CLEAN_WORD SQL
 * fragment. Each cursor is closed by use once its rows are read, and no state is kept besides the
 * Db.
 */
package com.talsavel.data

import com.talsavel.search.Text
import kotlin.math.max

/** All reads against the dictionary database. */
class DictionaryDao(private val db: Db) {

    /** Entries whose lookup key matches exactly; the best (lowest) weight decides the tier. */
    fun lookupExact(normalized: String, limit: Int): List<WordHit> {
        // GROUP BY folds a word's several lookup rows into one row, keeping MIN(weight) as column
        // 6. Ordering by best first puts a word matched at weight 10 ahead of one matched only at
        // weight 20.
        val sql = """
              SELECT w.word_id, w.word, w.primary_part_of_speech, w.pronunciation,
                     w.short_summary, w.homograph_index, MIN(l.weight) AS best
                FROM lookup l
                JOIN words w ON w.word_id = l.word_id
               WHERE l.key = ?
            GROUP BY w.word_id
            ORDER BY best, w.frequency_level, w.homograph_index
               LIMIT ?
        """.trimIndent()
        return db.rawQuery(sql, arrayOf(normalized, limit.toString())).use { c ->
            buildList { while (c.moveToNext()) add(hit(c, tierForWeight(c.getInt(6)))) }
        }
    }

    /** Prefix matches on headwords. */
    fun prefix(normalized: String, limit: Int): List<WordHit> {
        // The trailing * turns the MATCH into an FTS prefix query on the escaped text.
        val q = Text.ftsEscape(normalized) + "*"
        // Ties are broken by common words first, then lower frequency_level, then shorter
        // headwords, then alphabetical order, so "cat" sorts before "catalog" when both rank
        // equally.
        val sql = """
              SELECT w.word_id, w.word, w.primary_part_of_speech, w.pronunciation,
                     w.short_summary, w.homograph_index
                FROM word_fts f
                JOIN word_fts_map m ON m.rowid = f.rowid
                JOIN words w ON w.word_id = m.word_id
               WHERE word_fts MATCH ?
            ORDER BY w.is_common DESC, w.frequency_level, LENGTH(w.word), w.word
               LIMIT ?
        """.trimIndent()
        return db.rawQuery(sql, arrayOf(q, limit.toString())).use { c ->
            buildList { while (c.moveToNext()) add(hit(c, MatchTier.PREFIX)) }
        }
    }

    /** Fuzzy candidates within two letters of the query's length: the k3
     *  bucket, or the k2 bucket when that is empty, plus skeleton matches
     *  for transpositions. */
    fun fuzzyCandidates(normalized: String, cap: Int = 900): List<Pair<String, Long>> {
        // The window spans two letters either side of the query length: length 5 gives 3..7. For
        // length 2 it gives 1..4, because max keeps the lower bound at 1 or above.
        val lo = max(1, normalized.length - 2).toString()
        val hi = (normalized.length + 2).toString()

        // The column name is pasted into the SQL text and is called only with the fixed names k3
        // and k2 below. The other values are bound parameters, and cap limits each query
        // separately.
        fun bucket(column: String, key: String): List<Pair<String, Long>> = db.rawQuery(
            """
            SELECT DISTINCT l.key, l.word_id
              FROM lookup l
             WHERE l.$column = ? AND l.len BETWEEN ? AND ?
             LIMIT ?
            """.trimIndent(),
            arrayOf(key, lo, hi, cap.toString())
        ).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)!! to c.getLong(1)) }
        }

        var out = bucket("k3", Text.bucketKey3(normalized))
        if (out.isEmpty()) {
            // The k2 bucket is queried only when the k3 bucket returned nothing, so at most one
            // bucket contributes.
            out = bucket("k2", Text.bucketKey(normalized))
        }
        // The skeleton query has no length window, and its rows are added even when a bucket
        // already found candidates.
        val skel = db.rawQuery(
            "SELECT DISTINCT l.key, l.word_id FROM lookup l WHERE l.skeleton = ? LIMIT ?",
            arrayOf(Text.skeleton(normalized), cap.toString())
        ).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)!! to c.getLong(1)) }
        }
        // DISTINCT removes duplicates only within each query, so the result can hold up to 2 × cap
        // pairs and the same (key, word_id) pair twice.
        return out + skel
    }

    /**
     * Builds one placeholder per id, so [4, 9, 12] gives "?,?,?". There is no ORDER BY, so row
     * order is not tied to the order of wordIds, and every hit gets the same tier.
     */
    fun hitsByIds(wordIds: List<Long>, tier: MatchTier): List<WordHit> {
        if (wordIds.isEmpty()) return emptyList()
        val marks = wordIds.joinToString(",") { "?" }
        val sql = """
            SELECT word_id, word, primary_part_of_speech, pronunciation,
                   short_summary, homograph_index
              FROM words WHERE word_id IN ($marks)
            """.trimIndent()
        return db.rawQuery(sql, wordIds.map { it.toString() }.toTypedArray()).use { c ->
            buildList { while (c.moveToNext()) add(hit(c, tier)) }
        }
    }

    /** Full-text search over what words mean (FTS5 bm25, weighted fields).
     *  Tries each query from [Text.meaningQueries] in turn and returns the
     *  first one that finds anything. */
    fun searchMeanings(query: String, limit: Int): List<WordHit> {
        // The loop returns the hits of the first query that finds any; later queries run only
        // after earlier ones come back empty.
        for (q in Text.meaningQueries(query)) {
            // The inner query keeps the best limit × INNER_MATCH_FACTOR sense matches by bm25
            // rank, where lower is better: limit 10 keeps 50. The outer GROUP BY keeps one row per
            // word with its best rank, so a word with many matching senses takes one slot.
            // simple_definition sits in the summary column that hit reads.
            val hits = db.rawQuery(
                """
                  SELECT word_id, word, primary_part_of_speech, pronunciation,
                         simple_definition, homograph_index, MIN(rank) AS best
                    FROM (
                          SELECT w.word_id, w.word, w.primary_part_of_speech,
                                 w.pronunciation, d.simple_definition, w.homograph_index,
                                 bm25(sense_fts, 3.0, 2.0, 1.0, 1.0) AS rank
                            FROM sense_fts f
                            JOIN sense_fts_map m ON m.rowid = f.rowid
                            JOIN definitions d ON d.definition_id = m.definition_id
                            JOIN words w ON w.word_id = m.word_id
                           WHERE sense_fts MATCH ?
                        ORDER BY rank
                           LIMIT ?
                         )
                GROUP BY word_id
                ORDER BY best
                   LIMIT ?
                """.trimIndent(),
                arrayOf(q, (limit * INNER_MATCH_FACTOR).toString(), limit.toString())
            ).use { c ->
                buildList { while (c.moveToNext()) add(hit(c, MatchTier.MEANING)) }
            }
            if (hits.isNotEmpty()) return hits
        }
        return emptyList()
    }

    /** Full entry, one DB read per relation. */
    fun entry(wordId: Long): Entry? {
        // Returning null from inside use still closes the cursor, because use is inline. The
        // array's element order must match the indexed casts at the Entry construction below, and
        // a null variant becomes "both".
        val base = db.rawQuery(
            "SELECT word_id, word, pronunciation, ipa, primary_part_of_speech, " +
                "difficulty_level, is_common, variant, short_summary, homograph_index " +
                "FROM words WHERE word_id = ?",
            arrayOf(wordId.toString())
        ).use { c ->
            if (!c.moveToFirst()) return null
            arrayOf(
                c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getInt(5), c.getInt(6) == 1,
                c.getString(7) ?: "both", c.getString(8), c.getInt(9)
            )
        }

        // Senses are first built with empty example lists, and each is then copied with its
        // examples once this cursor is closed. That costs one extra query per sense.
        val senses = db.rawQuery(
            "SELECT definition_id, sense_number, part_of_speech, simple_definition, " +
                "simple_explanation, practical_usage, register, domain " +
                "FROM definitions WHERE word_id = ? ORDER BY sense_number",
            arrayOf(wordId.toString())
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(
                    Sense(c.getLong(0), c.getInt(1), c.getString(2)!!, c.getString(3)!!,
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                        examples = emptyList())
                )
            }
        }.map { it.copy(examples = examplesFor(it.definitionId)) }

        // Each base index and cast must match the order in which the array was filled above.
        return Entry(
            wordId = base[0] as Long, word = base[1] as String,
            pronunciation = base[2] as String?, ipa = base[3] as String?,
            partOfSpeech = base[4] as String, difficulty = base[5] as Int,
            isCommon = base[6] as Boolean, variant = base[7] as String,
            shortSummary = base[8] as String?, homographIndex = base[9] as Int,
            senses = senses,
            synonyms = strings("SELECT synonym FROM synonyms WHERE word_id = ?", wordId),
            antonyms = strings("SELECT antonym FROM antonyms WHERE word_id = ?", wordId),
            forms = db.rawQuery("SELECT form, form_type FROM word_forms WHERE word_id = ?",
                arrayOf(wordId.toString())).use { c ->
                buildList { while (c.moveToNext()) add(WordForm(c.getString(0)!!, c.getString(1)!!)) }
            },
            phrases = db.rawQuery("SELECT phrase, meaning, example FROM phrases WHERE word_id = ?",
                arrayOf(wordId.toString())).use { c ->
                buildList { while (c.moveToNext()) add(Phrase(c.getString(0)!!, c.getString(1)!!, c.getString(2))) }
            }
        )
    }

    /**
     * Examples keep example_order, and any example_text that comes back null fails at the !!
     * assertion.
     */
    private fun examplesFor(definitionId: Long): List<String> =
        db.rawQuery(
            "SELECT example_text FROM examples WHERE definition_id = ? " +
                "ORDER BY example_order",
            arrayOf(definitionId.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)!!) } }

    /**
     * The given SQL must take exactly one parameter, the word id, and return the text in column 0.
     */
    private fun strings(sql: String, wordId: Long): List<String> = db.rawQuery(sql, arrayOf(wordId.toString()))
        .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)!!) } }

    /**
     * Returns 0L only when the cursor yields no row.
     */
    fun maxWordId(): Long = db.rawQuery("SELECT MAX(word_id) FROM words", null)
        .use { c -> if (c.moveToNext()) c.getLong(0) else 0L }

    /** Word of the day: the first useful word (frequency and difficulty 3–4)
     *  at or after [startId], starting over from the beginning if none follows. */
    fun wordOfDay(startId: Long): WordHit? {
        // Returns the first word at or after id whose frequency and difficulty levels both lie in
        // 3..4 and that passes CLEAN_WORD.
        fun from(id: Long): WordHit? {
            val probe = "  SELECT word_id, word, primary_part_of_speech, pronunciation,\n" +
                    "         short_summary, homograph_index\n" +
                    "    FROM words\n   WHERE word_id >= ?\n" +
                    "     AND frequency_level BETWEEN 3 AND 4\n" +
                    "     AND difficulty_level BETWEEN 3 AND 4\n" +
                    "     AND $CLEAN_WORD\n" +
                    "ORDER BY word_id LIMIT 1"
            return db.rawQuery(probe, arrayOf(id.toString())).use { c ->
                if (c.moveToNext()) hit(c, MatchTier.NONE) else null
            }
        }
        // If no qualifying word follows startId, the search starts again from id 0. A result is
        // null only when no word in the table qualifies.
        return from(startId) ?: from(0L)
    }

    fun minWordId(): Long = db.rawQuery("SELECT MIN(word_id) FROM words", null)
        .use { c -> if (c.moveToNext()) c.getLong(0) else 0L }

    /**
     * A word id that is not found gets band 3.
     */
    fun bandOf(wordId: Long): Int = db.rawQuery(
        "SELECT frequency_level FROM words WHERE word_id = ?",
        arrayOf(wordId.toString())
    ).use { c -> if (c.moveToNext()) c.getInt(0) else 3 }

    /** First qualifying word at or after [startId] whose frequency level lies
     *  in [bandLow]..[bandHigh]; null when none follows. */
    fun discoveryWord(startId: Long, bandLow: Int, bandHigh: Int): WordHit? {
        // CLEAN_WORD's GLOB is case-sensitive, so any character outside a–z excludes the word.
        val sql = "  SELECT word_id, word, primary_part_of_speech, pronunciation,\n" +
                "         short_summary, homograph_index\n" +
                "    FROM words\n   WHERE word_id >= ?\n" +
                "     AND frequency_level BETWEEN ? AND ?\n" +
                "     AND $CLEAN_WORD\n" +
                "ORDER BY word_id LIMIT 1"
        // Returning from inside use closes the cursor. Unlike wordOfDay, there is no wrap-around
        // to the start.
        db.rawQuery(sql, arrayOf(startId.toString(), bandLow.toString(),
            bandHigh.toString())).use { c ->
            if (c.moveToNext()) return hit(c, MatchTier.NONE)
        }
        return null
    }

    /**
     * Returns null when no meta row has this key.
     */
    fun meta(key: String): String? = db.rawQuery(
        "SELECT value FROM meta WHERE key = ?", arrayOf(key)
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    fun wordCount(): Int = db.rawQuery("SELECT COUNT(*) FROM words", null)
        .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Distinct clean words, common ones first. */
    fun suggestions(limit: Int): List<WordHit> {
        // Common words come first, then easier ones by difficulty_level, then by frequency_level,
        // then alphabetically.
        val sql = "  SELECT word_id, word, primary_part_of_speech, pronunciation,\n" +
                "         short_summary, homograph_index\n" +
                "    FROM words\n   WHERE $CLEAN_WORD\n" +
                "ORDER BY is_common DESC, difficulty_level, frequency_level, word\n" +
                "   LIMIT ?"
        // Over-fetch so that enough remain after dropping duplicate headwords.
        val out = db.rawQuery(sql, arrayOf((limit * SUGGESTION_OVERFETCH).toString())).use { c ->
            buildList { while (c.moveToNext()) add(hit(c, MatchTier.NONE)) }
        }
        // distinctBy keeps the first row for each headword, which is its best-ordered homograph.
        // With limit 10, 60 rows are fetched, yet fewer than 10 may remain.
        return out.distinctBy { it.word }.take(limit)
    }

    /**
     * Every query passed here must select word_id, word, part of speech, pronunciation, summary
     * and homograph_index as columns 0–5. Extra columns such as best at index 6 are ignored.
     */
    private fun hit(c: Rows, tier: MatchTier) = WordHit(
        wordId = c.getLong(0), word = c.getString(1)!!,
        partOfSpeech = c.getString(2)!!, pronunciation = c.getString(3),
        shortSummary = c.getString(4), homographIndex = c.getInt(5), tier = tier
    )

    /**
     * Weight 10 maps to EXACT and 20 to NORMALIZED. Any other weight, including an unexpected one,
     * maps to FORM.
     */
    private fun tierForWeight(weight: Int): MatchTier = when (weight) {
        10 -> MatchTier.EXACT
        20 -> MatchTier.NORMALIZED
        else -> MatchTier.FORM
    }

    /**
     * The factors multiply the caller's limit to set how many rows each over-fetching query reads
     * before duplicates are dropped.
     */
    private companion object {
        private const val SUGGESTION_OVERFETCH = 6
        private const val INNER_MATCH_FACTOR = 5

        /** Filter for plain lowercase words of at least three letters that have a summary. */
        const val CLEAN_WORD =
            "length(word) >= 3 AND NOT (word GLOB '*[^a-z]*') AND short_summary IS NOT NULL AND short_summary <> ''"
    }
}
