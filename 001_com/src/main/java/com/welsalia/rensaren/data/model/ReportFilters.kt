package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * The serializable filter set for Reports. Every property has a default,
 * so a freshly-built ReportFilters() is valid, and defaults are left out
 * when encoding.
 */
@Serializable
data class ReportFilters(
    val kind: String = "outstanding",
    val start: String? = null,
    val end: String? = null,
    val customerIds: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val modes: List<String> = emptyList(),
    val statuses: List<String> = emptyList(),
    val registration: String = "all",
    val gstRates: List<Double> = emptyList(),
    val group: String = "",
    val state: String = "",
    val search: String = "",
    val groups: List<String> = emptyList(),
    val includeUngrouped: Boolean = false,
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
    val dateBasis: String = "added",
)
