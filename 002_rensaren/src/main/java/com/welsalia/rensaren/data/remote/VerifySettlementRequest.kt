/*
 * Serializable request body holding a payment's order id, payment id and signature.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VerifySettlementRequest(
    val razorpayOrderId: String,
    val razorpayPaymentId: String,
    val razorpaySignature: String
)
