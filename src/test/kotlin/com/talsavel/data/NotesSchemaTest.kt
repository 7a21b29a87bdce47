/*
 * Checks NotesSchema's SQL lists against in-memory SQLite stores. The create list must build every
 * table. The upgrade list from version 1 must reach the same tables and columns while backfilling
 * new columns and tables from the old notes. Helpers run statement lists, read rows as plain value
 * lists and map each table to its set of column names, so an upgraded store can be compared with a
 * freshly created one.
 */
package com.talsavel.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.sql.Connection
import java.sql.DriverManager

/** Jobs 13 to 15: the caller's notes store, built and upgraded with NotesSchema's statements. */
class NotesSchemaTest {

    /**
     * Each call opens a separate in-memory database, which is discarded when its connection
     * closes.
     */
    private fun store(): Connection = DriverManager.getConnection("jdbc:sqlite::memory:")

    /**
     * The statements run in order on one Statement, and the first failure throws and stops the
     * rest.
     */
    private fun Connection.run(statements: List<String>) = createStatement().use { s -> statements.forEach(s::execute) }

    /**
     * Each row becomes its column values in order, read with getObject, so the assertions can
     * compare them with plain lists.
     */
    private fun Connection.rows(sql: String): List<List<Any?>> = createStatement().use { s ->
        s.executeQuery(sql).use { rs ->
            buildList { while (rs.next()) add((1..rs.metaData.columnCount).map(rs::getObject)) }
        }
    }

    /** Each table with its column names, sorted, so column order does not count. */
    private fun Connection.shape(): Map<String, Set<String>> =
        rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")
            .associate { (table) -> table as String to rows("PRAGMA table_info($table)").map { it[1] as String }.toSet() }

    @Test fun `create runs every statement on a fresh store`() = store().use { db ->
        db.run(NotesSchema.create())
        val shape = db.shape()
        assertEquals(
            setOf("notes", "notebooks", "recent", "reviews", "day_activity", "tests", "answers"),
            shape.keys
        )
        // Both columns must be present after create, since the 5-to-7 upgrade adds exactly these
        // two.
        assertTrue(shape.getValue("tests").containsAll(listOf("topic_id", "set_id")))
    }

    /**
     * The store is built by hand as version 1 with only the notes table. Its three notes are one
     * edited note, one unedited note with a multi-line body and one with an empty part of speech.
     */
    @Test fun `a version-1 store upgrades to the shape of create and backfills`() = store().use { db ->
        db.run(listOf(
            """CREATE TABLE notes (
                note_id INTEGER PRIMARY KEY AUTOINCREMENT, word_id INTEGER NOT NULL UNIQUE, word TEXT NOT NULL,
                part_of_speech TEXT NOT NULL DEFAULT '', title TEXT NOT NULL, body TEXT NOT NULL,
                day TEXT NOT NULL, last_seen_day TEXT NOT NULL, look_ups INTEGER NOT NULL DEFAULT 1,
                edited INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)""",
            "INSERT INTO notes (word_id, word, part_of_speech, title, body, day, last_seen_day, edited, created_at, updated_at) VALUES " +
                "(5, 'elephant', 'noun', 'elephant', 'my own words', '2026-05-09', '2026-05-09', 1, 1, 10), " +
                "(6, 'run', 'verb', 'run', 'run' || char(10) || 'to move fast', '2026-05-09', '2026-05-17', 0, 2, 20), " +
                "(7, 'quick', '', 'quick', 'quick', '2026-05-17', '2026-05-17', 0, 3, 30)",
        ))
        // now = 99 is the time written on backfilled rows, as the notebooks check below confirms.
        db.run(NotesSchema.upgrade(1, NotesSchema.VERSION, now = 99))

        val fresh = store().use { it.run(NotesSchema.create()); it.shape() }
        assertEquals(fresh, db.shape())
        // Only the edited note keeps its body, as user_note. The unedited bodies become empty, and
        // every old note is marked as a lookup.
        assertEquals(
            listOf(listOf("elephant", "my own words", "lookup"), listOf("run", "", "lookup"), listOf("quick", "", "lookup")),
            db.rows("SELECT word, user_note, source FROM notes ORDER BY note_id")
        )
        // There is one notebook for each distinct day among the notes, both with an empty title
        // and stamped 99.
        assertEquals(
            listOf(listOf("2026-05-09", "", 99, 99), listOf("2026-05-17", "", 99, 99)),
            db.rows("SELECT day, title, created_at, updated_at FROM notebooks ORDER BY day")
        )
        // recent holds one row per note, newest first. The edited note's summary is its own text,
        // while the other two summaries just repeat the word.
        assertEquals(
            listOf(listOf("quick", "quick"), listOf("run", "run"), listOf("elephant", "my own words")),
            db.rows("SELECT word, summary FROM recent ORDER BY at DESC")
        )
    }

    /**
     * Equal or reversed versions give no statements. From 5 to 7, only the two column additions to
     * tests are returned.
     */
    @Test fun `upgrade emits only the blocks of the boundaries crossed`() {
        assertEquals(emptyList<String>(), NotesSchema.upgrade(NotesSchema.VERSION, NotesSchema.VERSION, 0))
        assertEquals(emptyList<String>(), NotesSchema.upgrade(7, 3, 0))
        assertEquals(
            listOf("ALTER TABLE tests ADD COLUMN topic_id INTEGER", "ALTER TABLE tests ADD COLUMN set_id INTEGER"),
            NotesSchema.upgrade(5, 7, 0)
        )
    }

    @Test fun `an answer row binds in INSERT_ANSWER's order and reads back`() = store().use { db ->
        db.run(NotesSchema.create())
        db.prepareStatement(NotesSchema.INSERT_ANSWER).use { ps ->
            for (row in listOf(
                NotesSchema.answerRow(1000, "2026-05-17", 5, "elephant", 2, null, "meaning", true, 1500),
                NotesSchema.answerRow(2000, "2026-05-17", 6, "run", null, 4, "spelling", false, 900),
            )) {
                // JDBC parameters start at 1, so value i binds to i + 1. answerRow must list its
                // values in INSERT_ANSWER's placeholder order.
                row.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
        }
        // The correct flags read back as 1 and 0 because SQLite stores booleans as integers. A
        // null topic or set id stays null.
        assertEquals(
            listOf(
                listOf(1000, "2026-05-17", 5, "elephant", 2, null, "meaning", 1, 1500),
                listOf(2000, "2026-05-17", 6, "run", null, 4, "spelling", 0, 900),
            ),
            db.rows("SELECT at, day, word_id, word, topic_id, set_id, kind, correct, elapsed_ms FROM answers ORDER BY answer_id")
        )
    }
}
