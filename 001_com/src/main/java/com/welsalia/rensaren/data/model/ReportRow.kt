/*
 * Serializable report row: an id, cell values keyed by string, and a source.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding input without cells yields an empty map rather than failing.
 */
@Serializable
data class ReportRow(val id: String, val cells: Map<String, String> = emptyMap(), val source: ReportSource)
