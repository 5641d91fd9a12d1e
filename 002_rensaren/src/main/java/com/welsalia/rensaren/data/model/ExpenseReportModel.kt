/*
 * Holds an expense report's total and monthly staff salary; kotlinx.serialization fills either
 * with 0.0 when its key is missing.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpenseReportModel(
    @SerialName("total")
    val total: Double = 0.0,
    @SerialName("staffSalaryMonthly")
    val staffSalaryMonthly: Double = 0.0,
)
