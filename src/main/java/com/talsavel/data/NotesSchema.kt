package com.talsavel.data

/**
 * The DDL user data lives by, plus the pure SQL that evolves it from one schema version to the next.
 *
 * **This object holds no Android type**: only the statements and the version arithmetic, so it
 * tests without a device.
 */
object NotesSchema {

    /**
     * Raise this only together with a new guarded block in upgrade(), and make create() reach the
     * same shape.
     */
    @JvmField val VERSION = 7

    /**
     * Already carries user_note and source, which upgraded stores get from the v2 and v4 ALTERs,
     * so keep both paths in step.
     */
    private val NOTES =
        """
        CREATE TABLE IF NOT EXISTS notes (
            note_id        INTEGER PRIMARY KEY AUTOINCREMENT,
            word_id        INTEGER NOT NULL UNIQUE,
            word           TEXT    NOT NULL,
            part_of_speech TEXT    NOT NULL DEFAULT '',
            title          TEXT    NOT NULL,
            body           TEXT    NOT NULL,
            user_note      TEXT    NOT NULL DEFAULT '',
            day            TEXT    NOT NULL,
            last_seen_day  TEXT    NOT NULL,
            look_ups       INTEGER NOT NULL DEFAULT 1,
            edited         INTEGER NOT NULL DEFAULT 0,
            source         TEXT    NOT NULL DEFAULT 'lookup',
            created_at     INTEGER NOT NULL,
            updated_at     INTEGER NOT NULL
        )
        """.trimIndent()
    /**
     * Serves ordering by day and then by updated_at, both descending.
     */
    private const val IDX_NOTES_DAY =
        "CREATE INDEX IF NOT EXISTS idx_notes_day ON notes(day DESC, updated_at DESC)"
    private val NOTEBOOKS = listOf(
        "CREATE TABLE IF NOT EXISTS notebooks (\n" +
            "    day        TEXT    PRIMARY KEY,\n" +
            "    title      TEXT    NOT NULL DEFAULT '',\n" +
            "    created_at INTEGER NOT NULL,\n" +
            "    updated_at INTEGER NOT NULL\n" +
            ")",
    )
    /**
     * word_id as the primary key keeps at most one row per word.
     */
    private val RECENT = listOf(
        "CREATE TABLE IF NOT EXISTS recent (\n" +
            "    word_id        INTEGER PRIMARY KEY,\n" +
            "    word           TEXT    NOT NULL,\n" +
            "    part_of_speech TEXT    NOT NULL DEFAULT '',\n" +
            "    summary        TEXT    NOT NULL DEFAULT '',\n" +
            "    at             INTEGER NOT NULL\n" +
            ")",
        "CREATE INDEX IF NOT EXISTS idx_recent_at ON recent(at DESC)",
    )

    /** v2 → v3: the learning tables in one place. */
    private val LEARNING = listOf(
        """
        CREATE TABLE IF NOT EXISTS reviews (
            word_id       INTEGER PRIMARY KEY,
            word          TEXT    NOT NULL,
            box           INTEGER NOT NULL DEFAULT 1,
            due_day       TEXT    NOT NULL,
            correct_count INTEGER NOT NULL DEFAULT 0,
            wrong_count   INTEGER NOT NULL DEFAULT 0,
            band          INTEGER NOT NULL DEFAULT 3,
            last_result   INTEGER NOT NULL DEFAULT 0,
            updated_at    INTEGER NOT NULL
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_reviews_due ON reviews(due_day, box)",
        """
        CREATE TABLE IF NOT EXISTS day_activity (
            day          TEXT PRIMARY KEY,
            wotd_word_id INTEGER,
            wotd_opened  INTEGER NOT NULL DEFAULT 0,
            quiz_asked   INTEGER NOT NULL DEFAULT 0,
            quiz_correct INTEGER NOT NULL DEFAULT 0,
            quiz_done    INTEGER NOT NULL DEFAULT 0,
            updated_at   INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS tests (
            test_id  INTEGER PRIMARY KEY AUTOINCREMENT,
            kind     TEXT    NOT NULL,
            from_day TEXT    NOT NULL,
            to_day   TEXT    NOT NULL,
            asked    INTEGER NOT NULL,
            correct  INTEGER NOT NULL,
            taken_at INTEGER NOT NULL
        )
        """.trimIndent(),
    )

    private val ANSWERS = listOf(
        """
        CREATE TABLE IF NOT EXISTS answers (
            answer_id  INTEGER PRIMARY KEY AUTOINCREMENT,
            at         INTEGER NOT NULL,
            day        TEXT    NOT NULL,
            word_id    INTEGER NOT NULL,
            word       TEXT    NOT NULL,
            topic_id   INTEGER,
            set_id     INTEGER,
            kind       TEXT    NOT NULL,
            correct    INTEGER NOT NULL,
            elapsed_ms INTEGER NOT NULL
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_answers_day   ON answers(day)",
        "CREATE INDEX IF NOT EXISTS idx_answers_topic ON answers(topic_id, day)",
    )

    /**
     * The statements that build a fresh store at [VERSION], in the order they must run.
     */
    fun create(): List<String> = buildList {
        add(NOTES)
        add(IDX_NOTES_DAY)
        addAll(NOTEBOOKS)
        addAll(RECENT)
        // `tests` is created here, so this must come before the two ALTERs that follow.
        addAll(LEARNING)
        // `tests` is created without `topic_id`; the v6 ALTER adds it, as on upgrade.
        add(ADD_TESTS_TOPIC)
        // Likewise `set_id`, added by the v7 ALTER.
        add(ADD_TESTS_SET)
        addAll(ANSWERS)
    }

    /**
     * The statements that move a store from version [old] to version [new], in the sequence
     * `onUpgrade` must run them. One block per boundary crossed; a boundary not crossed
     * contributes nothing.
     *
     * @param now one clock reading, written into every backfilled `notebooks` timestamp.
     */
    fun upgrade(old: Int, new: Int, now: Long): List<String> = buildList {
        // Each block is guarded by its own boundary and they run in ascending order, so old 3 to
        // new 7 emits the v4, v5, v6 and v7 blocks, and old >= new emits nothing.
        if (old < 2 && new >= 2) {
            // SQLite accepts an added NOT NULL column only with a non-null default, so existing
            // rows get ''. This must run before the UPDATE below.
            add("ALTER TABLE notes ADD COLUMN user_note TEXT NOT NULL DEFAULT ''")
            add("UPDATE notes SET user_note = body WHERE edited = 1")
            // notebooks must exist before the INSERT below fills it.
            addAll(NOTEBOOKS)
            addAll(RECENT)
            // One notebook for every day that already holds notes.
            add(
                "INSERT OR IGNORE INTO notebooks (day, title, created_at, updated_at) " +
                    "SELECT DISTINCT day, '', $now, $now FROM notes",
            )
        }
        // For example, a body "run\nto move fast" gives the summary "run", and a body with no
        // newline is used whole. OR IGNORE keeps any existing row with that word_id.
        if (old < 3 && new >= 3) {
            // IF NOT EXISTS leaves any learning table that is already present untouched, and
            // `recent` already exists from the v2 block or an earlier store.
            addAll(LEARNING)
            // Seed `recent` from the 40 most recently updated notes; the summary is the body's
            // first line.
            add(
                """
                INSERT OR IGNORE INTO recent (word_id, word, part_of_speech, summary, at)
                SELECT word_id, word, part_of_speech,
                       CASE WHEN instr(body, char(10)) > 0
                            THEN substr(body, 1, instr(body, char(10)) - 1)
                            ELSE body END,
                       updated_at
                  FROM notes ORDER BY updated_at DESC LIMIT 40
                """.trimIndent(),
            )
        }
        if (old < 4 && new >= 4) {
            // Existing notes read back with source 'lookup'.
            add("ALTER TABLE notes ADD COLUMN source TEXT NOT NULL DEFAULT 'lookup'")
        }
        if (old < 5 && new >= 5) {
            addAll(ANSWERS)
            // No backfill.
        }
        if (old < 6 && new >= 6) {
            // ALTER ADD COLUMN fails if the column already exists, so each runs once: here on
            // upgrade, or in create() on a fresh store.
            add(ADD_TESTS_TOPIC)
        }
        if (old < 7 && new >= 7) {
            add(ADD_TESTS_SET)
        }
    }

    /**
     * The answer-row insert; bind it with [answerRow], which follows the same column order.
     */
    @JvmField
    val INSERT_ANSWER =
        "INSERT INTO answers (at, day, word_id, word, topic_id, set_id, kind, correct, elapsed_ms) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"

    /**
     * The bind arguments for [INSERT_ANSWER], in its column order; `correct` is stored as 1 or 0.
     */
    fun answerRow(
        at: Long,
        day: String,
        wordId: Long,
        word: String,
        topicId: Long?,
        setId: Long?,
        kind: String,
        correct: Boolean,
        elapsedMs: Long,
    ): Array<Any?> = arrayOf(at, day, wordId, word, topicId, setId, kind, if (correct) 1 else 0, elapsedMs)

    // v6 addition.
    private const val ADD_TESTS_TOPIC = "ALTER TABLE tests ADD COLUMN topic_id INTEGER"

    // v7 addition.
    private const val ADD_TESTS_SET = "ALTER TABLE tests ADD COLUMN set_id INTEGER"
}
