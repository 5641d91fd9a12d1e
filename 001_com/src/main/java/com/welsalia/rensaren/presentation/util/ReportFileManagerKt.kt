/*
 * Turns every character except letters, digits and ._- into '_', keeping at most 180 characters.
 */
package com.welsalia.rensaren.presentation.util

fun safeReportFileName(name: String): String = name
    .map { character -> if (character.isLetterOrDigit() || character in "._-") character else '_' }
    .joinToString("")
    .take(180)
    .ifBlank { "RensaRen_report" }
