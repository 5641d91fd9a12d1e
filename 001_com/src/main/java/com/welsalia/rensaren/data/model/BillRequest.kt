/*
 * Carries a bill's customer, items, payment mode and optional details as a kotlinx-serializable
 * value.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Only customerId and items must be given; billType and paymentMode default to "sale" and "cash",
 * and the rest to null.
 */
@Serializable
data class BillRequest(
    val customerId: String,
    val billType: String = "sale",
    val paymentMode: String = "cash",
    val paidAmount: Double? = null,
    val items: List<BillItemRequest>,
    val customerImage: String? = null,
    val date: String? = null,
    val billNumber: String? = null,
    val notes: String? = null,
)
