/*
 * Holds one day-book entry as a serializable record, tracking an amount split into paid and credit
 * parts.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, id and type must be present, and any other field left out of the input takes its
 * default.
 */
@Serializable
data class DayBookEntryModel(
    val customerId: String? = null,
    val id: String,
    val type: String,
    val billNumber: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val amount: Double = 0.0,
    val paidAmount: Double = 0.0,
    val creditAmount: Double = 0.0,
    val paymentMode: String? = null,
    val note: String? = null,
    val createdAt: String? = null,
    val source: String? = null
)
