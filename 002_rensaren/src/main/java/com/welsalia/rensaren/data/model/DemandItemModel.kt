/*
 * Serializable record of one demanded product, read from JSON whose key _id fills id.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields absent from the input take their defaults: quantity 1, status open.
 */
@Serializable
data class DemandItemModel(
    @SerialName("_id") val id: String,
    val productName: String,
    val categoryName: String? = null,
    val expectedQuantity: Int = 1,
    val customerName: String? = null,
    val status: String = "open"
)
