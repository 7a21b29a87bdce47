/*
 * Groups source, license, license link, statement and build-time text as one immutable value.
 */
package com.talsavel.data

data class Attribution(
    val source: String,
    val license: String,
    val licenseUrl: String,
    val statement: String,
    val builtAt: String,
)
