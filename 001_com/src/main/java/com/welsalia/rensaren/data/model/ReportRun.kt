/*
 * Serializable snapshot of one report run: its status, counts, filters, columns, named numeric
 * summary, warnings, timestamp strings and optional error.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, status and filters lack defaults, so decoded input must supply them.
 */
@Serializable
data class ReportRun(
    val id: String,
    val status: String,
    val count: Int = 0,
    val processed: Int = 0,
    val filters: ReportFilters,
    val columns: List<ReportColumn> = emptyList(),
    val summary: Map<String, Double> = emptyMap(),
    val warnings: List<String> = emptyList(),
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val error: String? = null,
)
