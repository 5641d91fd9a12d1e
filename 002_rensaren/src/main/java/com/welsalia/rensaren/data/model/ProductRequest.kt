/*
 * Holds a product's fields as a payload that kotlinx.serialization can read or write; only name is
 * required, and every other property takes its default when absent from decoded input.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Dates, gstMode and unit are free strings and prices are Doubles with no checks here, so any
 * value passes through unchanged.
 */
@Serializable
data class ProductRequest(
    val name: String,
    val sku: String? = null,
    val categoryName: String? = null,
    val companyName: String? = null,
    val price: Double = 0.0,
    val salePrice: Double = 0.0,
    val hsnCode: String? = null,
    val costPrice: Double = 0.0,
    val gstPercent: Double = 0.0,
    val gstMode: String = "included",
    val previousStock: Int = 0,
    val lowStockThreshold: Int = 5,
    val manufacturingDate: String? = null,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val unit: String = "pcs"
)
