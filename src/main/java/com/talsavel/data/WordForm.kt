package com.talsavel.data

/** A form of a word together with its form type. */
data class WordForm(
    val form: String,
    val formType: String,
)
