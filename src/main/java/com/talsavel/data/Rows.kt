package com.talsavel.data

import java.io.Closeable

/**
 * A minimal, Android-free view over a query result: the narrow seam the persistence layer needs.
 */
interface Rows : Closeable {
    fun moveToNext(): Boolean
    fun moveToFirst(): Boolean
    fun getLong(columnIndex: Int): Long
    fun getInt(columnIndex: Int): Int
    /**
     * This is the only getter here that can report a SQL NULL.
     */
    fun getString(columnIndex: Int): String?
}
