package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * The Razorpay order the server creates for a defaulter settlement; amount is in subunits.
 */
@Serializable
data class SettlementOrderResponse(
    val keyId: String,
    val orderId: String,
    val amount: Int,
    val currency: String = "INR"
)
