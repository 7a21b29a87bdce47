/*
 * Runs raw SQL text with optional string arguments and returns the result as Rows.
 */
package com.talsavel.data

interface Db {
    fun rawQuery(sql: String, args: Array<String>?): Rows
}
