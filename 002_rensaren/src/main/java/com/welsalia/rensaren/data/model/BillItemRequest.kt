/*
 * Serializable bill line holding a product, quantity and an optional unit price.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BillItemRequest(
    val product: String,
    val quantity: Int,
    val unitPrice: Double? = null       // optional
)
