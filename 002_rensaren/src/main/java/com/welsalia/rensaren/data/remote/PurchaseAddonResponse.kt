/*
 * Serializable add-on purchase reply; a payload without keyId decodes it as null.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseAddonResponse(
    val orderId: String,
    val amount: Int,
    val count: Int,
    val keyId: String? = null
)
