/*
 * Immutable record of one bill item: optional descriptive texts, a quantity and unit, and its
 * rate, tax and total amounts as Double.
 */
package com.welsalia.rensaren.presentation.util

data class BillDocumentLine(
    val name: String,
    val hsnCode: String?,
    val companyName: String?,
    val batchNumber: String?,
    val expiryDate: String?,
    val packing: String?,
    val quantity: Int,
    val unit: String,
    val unitMrp: Double,
    val gstPercent: Double,
    val taxableAmount: Double,
    val gstAmount: Double,
    val lineTotal: Double
)
