/*
 * Groups the shop, owner, customer, payment and total values of one bill with its item lines into
 * one immutable value.
 */
package com.welsalia.rensaren.presentation.util

/**
 * The last four fields default to null, so callers without a customer image, customer GST number
 * or logo details can leave them out.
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
    val customerImage: String? = null,
    val customerGstNumber: String? = null,
    val shopLogoUrl: String? = null,
    val logoBusinessName: String? = null
)
