/*
 * Wraps a JDBC connection so that each query is read completely into memory and returned as a Rows
 * cursor. openReadOnly opens a SQLite file with open_mode set to 1. rawQuery binds the string
 * arguments, runs the statement while holding this instance's lock, and copies every row. It
 * closes the statement and result set before the caller reads anything.
 */
package com.talsavel.data

import java.io.Closeable
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties

/**
 * A [Db] backed by a JDBC SQLite connection.
 */
class JdbcDb(private val connection: Connection) : Db, Closeable {

    override fun rawQuery(sql: String, args: Array<String>?): Rows = synchronized(this) {
        connection.prepareStatement(sql).use { ps ->
            args?.forEachIndexed { i, a -> ps.setString(i + 1, a) }
            // When the statement produces no result set, such as an update, the caller gets an
            // empty cursor.
            if (!ps.execute()) return@use ListRows(emptyList())
            ps.resultSet.use { rs ->
                val cols = rs.metaData.columnCount
                val data = ArrayList<Array<Any?>>()
                while (rs.next()) {
                    // JDBC columns are 1-based, so array slot c holds column c + 1.
                    data.add(Array(cols) { c -> rs.getObject(c + 1) })
                }
                ListRows(data)
            }
        }
    }

    override fun close() = connection.close()

    private class ListRows(private val rows: List<Array<Any?>>) : Rows {
        // The cursor starts before the first row, so moveToNext must be called before any getter.
        private var i = -1
        override fun moveToNext(): Boolean { i++; return i < rows.size }
        override fun moveToFirst(): Boolean { i = 0; return rows.isNotEmpty() }
        // A null cell reads as 0, and a non-numeric cell throws ClassCastException.
        override fun getLong(columnIndex: Int): Long = (rows[i][columnIndex] as Number?)?.toLong() ?: 0L
        override fun getInt(columnIndex: Int): Int = (rows[i][columnIndex] as Number?)?.toInt() ?: 0
        override fun getString(columnIndex: Int): String? = rows[i][columnIndex]?.toString()
        override fun close() {}
    }

    companion object {
        /** Opens [file] read-only (SQLITE_OPEN_READONLY = 1). */
        fun openReadOnly(file: File): JdbcDb {
            val props = Properties().apply { setProperty("open_mode", "1") }
            val conn = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}", props)
            return JdbcDb(conn)
        }
    }
}
