/*
 * Serializable bill line that needs a product and a quantity, while unit price, company name,
 * batch number and expiry date are optional and default to null.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BillItemRequest(
    val product: String,
    val quantity: Int,
    val unitPrice: Double? = null,
    val companyName: String? = null,
    val batchNumber: String? = null,
    val expiryDate: String? = null
)
