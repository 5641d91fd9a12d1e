/*
 * Holds sales summary totals and a bill count, decoded by kotlinx.serialization.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to the zero defaults.
 */
@Serializable
data class SalesReportModel(
    @SerialName("total")
    val total: Double = 0.0,
    @SerialName("gst")
    val gst: Double = 0.0,
    @SerialName("cost")
    val cost: Double = 0.0,
    @SerialName("bills")
    val bills: Int = 0
)
