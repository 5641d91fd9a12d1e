/*
 * Holds a day book summary decoded with kotlinx.serialization: an overall entry count and amount,
 * plus one DayBookMetricModel for each transaction kind.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, giving zero or a
 * default-constructed DayBookMetricModel.
 */
@Serializable
data class DayBookSummaryModel(
    @SerialName("totalEntries")
    val totalEntries: Int = 0,
    @SerialName("totalAmount")
    val totalAmount: Double = 0.0,
    @SerialName("sale")
    val sale: DayBookMetricModel = DayBookMetricModel(),
    @SerialName("purchase")
    val purchase: DayBookMetricModel = DayBookMetricModel(),
    @SerialName("saleReturn")
    val saleReturn: DayBookMetricModel = DayBookMetricModel(),
    @SerialName("purchaseReturn")
    val purchaseReturn: DayBookMetricModel = DayBookMetricModel(),
    @SerialName("creditNote")
    val creditNote: DayBookMetricModel = DayBookMetricModel(),
    @SerialName("debitNote")
    val debitNote: DayBookMetricModel = DayBookMetricModel()
)
