/*
 * Serializable bill payload holding a customer, its line items, and optional payment, image and
 * date fields.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Callers may omit billType, paymentMode and the nullable fields; those take the defaults shown.
 */
@Serializable
data class BillRequest(
    val customerId: String,
    val billType: String = "sale",
    val paymentMode: String = "cash",
    val paidAmount: Double? = null,
    val items: List<BillItemRequest>,
    val customerImage: String? = null,
    val date: String? = null
)
