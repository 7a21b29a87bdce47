-- The dictionary database that DictionaryDao reads and JdbcDb.openReadOnly opens.
-- Numeric columns are INTEGER: JdbcDb binds every argument as a string, and comparisons such as
-- word_id >= ? or len BETWEEN ? AND ? are numeric only with that column affinity.
CREATE TABLE words (
    word_id                INTEGER PRIMARY KEY,
    word                   TEXT    NOT NULL,
    pronunciation          TEXT,
    ipa                    TEXT,
    primary_part_of_speech TEXT    NOT NULL,
    difficulty_level       INTEGER NOT NULL,
    frequency_level        INTEGER NOT NULL,
    is_common              INTEGER NOT NULL DEFAULT 0,
    variant                TEXT,
    short_summary          TEXT,
    homograph_index        INTEGER NOT NULL DEFAULT 1
);

-- One row per spelling that leads to a word. key is the spelling as Text.normalize gives it;
-- len, k2, k3 and skeleton are its length, Text.bucketKey, Text.bucketKey3 and Text.skeleton.
-- weight 10 is the headword itself, 20 a normalized spelling of it, any other a form.
CREATE TABLE lookup (
    key      TEXT    NOT NULL,
    word_id  INTEGER NOT NULL,
    weight   INTEGER NOT NULL,
    len      INTEGER NOT NULL,
    k2       TEXT    NOT NULL,
    k3       TEXT    NOT NULL,
    skeleton TEXT    NOT NULL
);
CREATE INDEX idx_lookup_key ON lookup(key);
CREATE INDEX idx_lookup_k2 ON lookup(k2, len);
CREATE INDEX idx_lookup_k3 ON lookup(k3, len);
CREATE INDEX idx_lookup_skeleton ON lookup(skeleton);

-- Headword prefix search; word_fts_map's rowid is the word_fts rowid.
CREATE VIRTUAL TABLE word_fts USING fts5(word);
CREATE TABLE word_fts_map (
    rowid   INTEGER PRIMARY KEY,
    word_id INTEGER NOT NULL
);

CREATE TABLE definitions (
    definition_id      INTEGER PRIMARY KEY,
    word_id            INTEGER NOT NULL,
    sense_number       INTEGER NOT NULL,
    part_of_speech     TEXT    NOT NULL,
    simple_definition  TEXT    NOT NULL,
    simple_explanation TEXT,
    practical_usage    TEXT,
    register           TEXT,
    domain             TEXT
);

CREATE TABLE examples (
    definition_id INTEGER NOT NULL,
    example_order INTEGER NOT NULL,
    example_text  TEXT    NOT NULL
);

-- Meaning search, columns in the order bm25(sense_fts, 3.0, 2.0, 1.0, 1.0) weighs them;
-- sense_fts_map's rowid is the sense_fts rowid.
CREATE VIRTUAL TABLE sense_fts USING fts5(definition, explanation, usage, examples);
CREATE TABLE sense_fts_map (
    rowid         INTEGER PRIMARY KEY,
    definition_id INTEGER NOT NULL,
    word_id       INTEGER NOT NULL
);

CREATE TABLE synonyms   (word_id INTEGER NOT NULL, synonym TEXT NOT NULL);
CREATE TABLE antonyms   (word_id INTEGER NOT NULL, antonym TEXT NOT NULL);
CREATE TABLE word_forms (word_id INTEGER NOT NULL, form TEXT NOT NULL, form_type TEXT NOT NULL);
CREATE TABLE phrases    (word_id INTEGER NOT NULL, phrase TEXT NOT NULL, meaning TEXT NOT NULL, example TEXT);

CREATE TABLE meta (
    key   TEXT PRIMARY KEY,
    value TEXT
);
