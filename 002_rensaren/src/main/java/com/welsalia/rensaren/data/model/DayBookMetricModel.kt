/*
 * Serializable pair of an integer count and a double amount; both default to zero when omitted.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DayBookMetricModel(
    val count: Int = 0,
    val amount: Double = 0.0
)
