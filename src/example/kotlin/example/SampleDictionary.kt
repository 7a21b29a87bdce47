/*
 * Builds an SQLite dictionary file for the example and the tests. It runs the schema script from
 * the classpath, inserts fixed sample rows, adds one lookup row for each headword and each word
 * form, then fills the full-text tables. Lookup rows read the words and forms, and the index
 * inserts read words, definitions and examples, so create must keep this order of steps. With
 * withWords = false it stops after the schema, which gives an empty but complete dictionary.
 */
package example

import com.talsavel.data.JdbcDb
import com.talsavel.search.Text
import java.io.File
import java.sql.DriverManager

/**
 * Makes a small dictionary file from the shipped schema, as a dictionary build would: the sample
 * words below, a lookup row for every headword and form keyed with [Text], and both full-text
 * indexes. The example and the tests share it.
 */
object SampleDictionary {

    /** Statements of the shipped schema, comment lines left out. */
    private fun schema(): List<String> = statements(
        SampleDictionary::class.java.getResource("/dictionary-schema.sql")!!.readText()
    )

    /** Writes the schema and, unless [withWords] is false, the sample words into [file]. */
    fun create(file: File, withWords: Boolean = true): File {
        // The connection is opened directly rather than through openReadOnly, because every step
        // below writes. use closes it on every exit, the early return included.
        JdbcDb(DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")).use { db ->
            schema().forEach { db.rawQuery(it, null).close() }
            // Returning here leaves every table created but empty, and use still closes the
            // connection.
            if (!withWords) return file
            statements(WORDS).forEach { db.rawQuery(it, null).close() }
            // The third column marks where each spelling came from: 0 for a headword and
            // FORM_WEIGHT for a form. One query then yields every spelling together with its
            // origin.
            val spellings = db.rawQuery(
                "SELECT word_id, word, 0 FROM words UNION ALL SELECT word_id, form, $FORM_WEIGHT FROM word_forms",
                null
            ).use { c -> buildList { while (c.moveToNext()) add(Triple(c.getLong(0), c.getString(1)!!, c.getInt(2))) } }
            // The spellings are read into a list first, so the SELECT cursor is already closed
            // before the lookup inserts begin.
            for ((wordId, spelling, formWeight) in spellings) {
                val key = Text.normalize(spelling)
                // Forms keep FORM_WEIGHT (30). A headword whose normalized key equals its spelling
                // gets 10, and one that normalization changes gets 20. For example, the form "ran"
                // of word 6 is inserted with weight 30.
                val weight = if (formWeight != 0) formWeight else if (key == spelling) 10 else 20
                // The len, k2, k3 and skeleton columns are all computed from the normalized key,
                // not from the raw spelling.
                db.rawQuery(
                    "INSERT INTO lookup (key, word_id, weight, len, k2, k3, skeleton) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(key, wordId.toString(), weight.toString(), key.length.toString(),
                        Text.bucketKey(key), Text.bucketKey3(key), Text.skeleton(key))
                ).close()
            }
            // The full-text tables come last because they copy from words, definitions and
            // examples. Each map table repeats the ids, so an FTS rowid can be joined back to its
            // word or definition.
            statements(INDEXES).forEach { db.rawQuery(it, null).close() }
        }
        return file
    }

    /**
     * Whole lines starting with "--" are dropped, then the text is split at every semicolon and
     * blank pieces are discarded. This means no statement may hold a semicolon inside a string
     * literal.
     */
    private fun statements(sql: String): List<String> =
        sql.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
            .split(';').filter { it.isNotBlank() }

    /**
     * Because this value is nonzero, it both weights a form's lookup row and marks that row as a
     * form in the UNION query in create.
     */
    private const val FORM_WEIGHT = 30

    /**
     * The examples column of sense_fts joins all of a definition's examples with spaces, so a
     * meaning search can match example text too.
     */
    private val INDEXES = """
        INSERT INTO word_fts (rowid, word) SELECT word_id, word FROM words;
        INSERT INTO word_fts_map (rowid, word_id) SELECT word_id, word_id FROM words;
        INSERT INTO sense_fts (rowid, definition, explanation, usage, examples)
            SELECT definition_id, simple_definition, simple_explanation, practical_usage,
                   (SELECT group_concat(example_text, ' ') FROM examples e
                     WHERE e.definition_id = d.definition_id)
              FROM definitions d;
        INSERT INTO sense_fts_map (rowid, definition_id, word_id)
            SELECT definition_id, definition_id, word_id FROM definitions;
    """.trimIndent()

    /** The sample words. Senses and examples are inserted out of order on purpose. */
    private val WORDS = """
        INSERT INTO words VALUES
            (1, 'apple', 'AP-uhl', '/ˈæpəl/', 'noun', 1, 1, 1, 'both', 'a round fruit', 1),
            (2, 'bank', NULL, NULL, 'noun', 2, 2, 1, 'both', 'the side of a river', 1),
            (3, 'bank', NULL, NULL, 'noun', 1, 1, 1, 'both', 'a place for money', 2),
            (4, 'café', 'ka-FAY', NULL, 'noun', 3, 3, 0, 'both', 'a small restaurant', 1),
            (5, 'elephant', 'EL-uh-fuhnt', '/ˈɛləfənt/', 'noun', 3, 3, 0, NULL, 'a very large animal', 1),
            (6, 'run', NULL, NULL, 'verb', 1, 1, 1, 'both', 'to move fast on foot', 1),
            (7, 'quick', NULL, NULL, 'adjective', 4, 4, 0, 'both', 'done in a short time', 1);
        INSERT INTO definitions VALUES
            (1, 1, 1, 'noun', 'a round fruit with red or green skin', 'It grows on trees.', NULL, NULL, NULL),
            (2, 2, 1, 'noun', 'the land along the side of a river', NULL, NULL, NULL, 'geography'),
            (3, 3, 1, 'noun', 'a business that keeps and lends money', NULL, NULL, NULL, 'finance'),
            (4, 4, 1, 'noun', 'a small restaurant that sells coffee and light meals', NULL, NULL, NULL, NULL),
            (5, 5, 1, 'noun', 'a very large grey animal with a long trunk', NULL, 'Used of the animal.', NULL, 'zoology'),
            (7, 6, 2, 'verb', 'to manage a business or an event', NULL, NULL, 'formal', NULL),
            (6, 6, 1, 'verb', 'to move fast on your feet', 'Faster than walking.', NULL, NULL, NULL),
            (8, 7, 1, 'adjective', 'done in a short time', NULL, NULL, NULL, NULL);
        INSERT INTO examples VALUES
            (1, 1, 'She ate an apple.'),
            (5, 2, 'The elephant lifted the log.'),
            (5, 1, 'An elephant never forgets.'),
            (6, 1, 'I run every morning.');
        INSERT INTO synonyms VALUES (6, 'sprint'), (6, 'dash');
        INSERT INTO antonyms VALUES (6, 'walk'), (7, 'slow');
        INSERT INTO word_forms VALUES (1, 'apples', 'plural'), (6, 'ran', 'past'), (6, 'running', 'present participle');
        INSERT INTO phrases VALUES
            (5, 'elephant in the room', 'a problem that everyone avoids', 'Money was the elephant in the room.'),
            (6, 'run out', 'to have none left', NULL);
        INSERT INTO meta VALUES
            ('dictionary_version', '2026.12'),
            ('content_source', 'Sample words'),
            ('content_license', 'CC BY 4.0'),
            ('attribution', 'Sample entries written for the example.');
    """.trimIndent()
}
