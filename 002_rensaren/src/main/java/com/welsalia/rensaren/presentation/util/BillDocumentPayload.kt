/*
 * Holds everything needed to render one bill: bill, shop, owner and customer details, payment
 * split, totals and line items.
 */
package com.welsalia.rensaren.presentation.util

/**
 * Nullable fields are optional details; customerImage defaults to null, so callers may omit it.
 */
data class BillDocumentPayload(
    val billNumber: String,
    val createdAt: String?,
    val shopName: String,
    val shopAddress: String,
    val shopGstNumber: String?,
    val ownerName: String?,
    val ownerPhone: String?,
    val customerName: String?,
    val customerPhone: String?,
    val paymentMode: String,
    val billType: String,
    val paidAmount: Double,
    val creditAmount: Double,
    val subtotal: Double,
    val gstTotal: Double,
    val total: Double,
    val lines: List<BillDocumentLine>,
    val customerImage: String? = null
)
