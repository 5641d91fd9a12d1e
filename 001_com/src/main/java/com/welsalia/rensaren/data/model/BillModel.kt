/*
 * Holds one bill in serializable form: customer details, seller, line items, totals, and the
 * payment split into paid and credit amounts.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and billNumber lack defaults, so input missing the _id or billNumber key fails to
 * decode. Any other missing key takes its default, such as status paid, paymentMode cash and
 * billType sale.
 */
@Serializable
data class BillModel(
    @SerialName("__v") val version: Int = 0,
    val customerId: String? = null,
    val customerState: String? = null,
    val notes: String? = null,
    val status: String = "paid",
    @SerialName("_id") val id: String,
    val billNumber: String,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val customerGstNo: String? = null,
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
