/*
 * Serializable request carrying order, payment and signature identifiers plus an integer count for
 * add-on verification.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VerifyAddonRequest(
    val razorpayOrderId: String,
    val razorpayPaymentId: String,
    val razorpaySignature: String,
    val count: Int
)
