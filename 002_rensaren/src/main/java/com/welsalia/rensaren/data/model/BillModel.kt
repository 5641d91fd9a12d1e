/*
 * Holds one bill for JSON encoding and decoding with kotlinx.serialization, with a nested seller,
 * a list of line items, money totals and payment details.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only "_id" and billNumber must appear in the JSON; any other absent key takes its default.
 */
@Serializable
data class BillModel(
    @SerialName("_id") val id: String,
    val billNumber: String,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val seller: BillSellerModel? = null,
    val items: List<BillLineModel> = emptyList(),
    val subtotal: Double = 0.0,
    val gstTotal: Double = 0.0,
    val total: Double = 0.0,
    val paymentMode: String = "cash",
    val billType: String = "sale",
    val paidAmount: Double = 0.0,
    val creditAmount: Double = 0.0,
    val customerImage: String? = null,
    val createdAt: String? = null
)
