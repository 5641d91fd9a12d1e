/*
 * Holds one product record decoded with kotlinx.serialization, where the JSON key "_id" fills id
 * and category goes through CategoryModelSerializer.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and mrp lack defaults, so JSON missing any of them fails to decode, while other
 * absent keys take their defaults.
 */
@Serializable
data class ProductModel(
    @SerialName("_id")
    val id: String,
    val name: String,
    val sku: String? = null,
    @Serializable(with = CategoryModelSerializer::class)
    val category: CategoryModel? = null,
    val companyName: String? = null,
    val price: Double = 0.0,
    val salePrice: Double = 0.0,
    val hsnCode: String? = null,
    val previousStock: Int = 0,
    val manufacturingDate: String? = null,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val mrp: Double,
    val costPrice: Double = 0.0,
    val gstPercent: Double = 0.0,
    val gstRateType: String = "combined",
    val cgstRate: Double = 0.0,
    val sgstRate: Double = 0.0,
    val igstRate: Double = 0.0,
    val gstMode: String = "included",
    val stock: Int = 0,
    val lowStockThreshold: Int = 5,
    val soldQuantity: Int = 0,
    val unit: String = "pcs"
) {
    /**
     * The comparison is inclusive, so a stock of 5 against the default threshold of 5 counts as
     * low. It has no backing field, so it is not serialized.
     */
    val isLowStock: Boolean
        get() = stock <= lowStockThreshold
}
