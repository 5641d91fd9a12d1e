/*
 * Holds one line of a bill as a kotlinx.serialization data class whose JSON keys match the
 * property names. Only name, quantity and lineTotal have no default, so decoding JSON that lacks
 * any of them fails.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Amounts are kept exactly as given; nothing here derives taxableAmount, gstAmount or lineTotal
 * from unitCost, quantity or gstPercent.
 */
@Serializable
data class BillLineModel(
    @SerialName("product")
    val product: String? = null,
    @SerialName("unitCost")
    val unitCost: Double = 0.0,
    @SerialName("name")
    val name: String,
    @SerialName("hsnCode")
    val hsnCode: String? = null,
    @SerialName("companyName")
    val companyName: String? = null,
    @SerialName("batchNumber")
    val batchNumber: String? = null,
    @SerialName("expiryDate")
    val expiryDate: String? = null,
    @SerialName("packing")
    val packing: String? = null,
    @SerialName("quantity")
    val quantity: Int,
    @SerialName("unit")
    val unit: String = "pcs",
    @SerialName("unitMrp")
    val unitMrp: Double = 0.0,
    @SerialName("gstPercent")
    val gstPercent: Double = 0.0,
    @SerialName("gstMode")
    val gstMode: String = "included",
    @SerialName("taxableAmount")
    val taxableAmount: Double = 0.0,
    @SerialName("gstAmount")
    val gstAmount: Double = 0.0,
    @SerialName("lineTotal")
    val lineTotal: Double
)
