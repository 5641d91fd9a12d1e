/*
 * Serializable page of report rows; the defaults let absent fields decode as an empty single page.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportPage(
    val rows: List<ReportRow> = emptyList(),
    val page: Int = 1,
    val pages: Int = 1,
    val count: Int = 0
)
