/*
 * Serializable day book with optional start and end strings, a summary and entries, each
 * defaulting when absent.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DayBookModel(
    val start: String? = null,
    val end: String? = null,
    val summary: DayBookSummaryModel = DayBookSummaryModel(),
    val entries: List<DayBookEntryModel> = emptyList()
)
