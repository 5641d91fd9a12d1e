/*
 * Groups the sales, expense, profit and inventory report sections into one object that kotlinx
 * serialization maps to the JSON keys of the same names.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every section has a default instance, so decoding JSON that lacks a key still yields a full
 * report.
 */
@Serializable
data class BusinessReportModel(
    @SerialName("sales")
    val sales: SalesReportModel = SalesReportModel(),
    @SerialName("expenses")
    val expenses: ExpenseReportModel = ExpenseReportModel(),
    @SerialName("profit")
    val profit: ProfitReportModel = ProfitReportModel(),
    @SerialName("inventory")
    val inventory: InventoryReportModel = InventoryReportModel()
)
