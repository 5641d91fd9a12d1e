package com.welsalia.rensaren.presentation.util

import kotlinx.datetime.LocalDate

/** ISO `YYYY-MM-DD` → `DD-MM-YYYY`; any blank/unparseable value collapses to `-`. */
fun billExpiryDate(value: String?): String =
    if (value.isNullOrBlank() || value == "-") "-"
    else runCatching {
        // Takes only the first ten characters, so a full timestamp still parses by its date part.
        val date = LocalDate.parse(value.trim().take(10))
        "${date.dayOfMonth.toString().padStart(2, '0')}-${date.monthNumber.toString().padStart(2, '0')}-${date.year}"
    }.getOrDefault("-")

/** PDF file name for a bill number; unsafe characters become `_`, and an empty result falls back to `bill`. */
fun billFileName(number: String): String {
    // isLetterOrDigit accepts non-ASCII letters and digits too; the result is capped at 100
    // characters.
    val safe = number.map { character ->
        if (character.isLetterOrDigit() || character in "._-") character else '_'
    }.joinToString("").take(100).ifBlank { "bill" }
    return "Bill_$safe.pdf"
}
