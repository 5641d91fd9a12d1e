/*
 * Serializable product demand payload; only productName is required, and quantity defaults to one.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DemandRequest(
    val productName: String,
    val categoryName: String? = null,
    val expectedQuantity: Int = 1,
    val customerName: String? = null
)
