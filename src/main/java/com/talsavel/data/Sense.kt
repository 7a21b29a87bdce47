/*
 * Holds one numbered sense with its part of speech, simple definition, optional explanation,
 * usage, register and domain, and examples.
 */
package com.talsavel.data

data class Sense(
    val definitionId: Long,
    val senseNumber: Int,
    val partOfSpeech: String,
    val simpleDefinition: String,
    val simpleExplanation: String?,
    val practicalUsage: String?,
    val register: String?,
    val domain: String?,
    val examples: List<String>
)
