package com.talsavel.data

/** A day for export, with its title and notes. */
data class ExportDay(val day: String, val title: String, val notes: List<ExportWord>)
