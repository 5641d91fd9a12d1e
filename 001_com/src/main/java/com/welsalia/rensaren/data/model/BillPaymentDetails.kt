/*
 * Holds a bill's paid amount, payment mode, total, status and version as one value.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * When kotlinx serialization decodes input that has no version field, version becomes 0.
 */
@Serializable
data class BillPaymentDetails(
    val paidAmount: Double,
    val paymentMode: String,
    val total: Double,
    val status: String,
    val version: Int = 0
)
