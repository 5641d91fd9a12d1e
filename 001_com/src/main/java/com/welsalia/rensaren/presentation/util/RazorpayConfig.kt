package com.welsalia.rensaren.presentation.util

/**
 * What the hosted checkout page needs for one order; amount is in subunits (paise).
 */
data class RazorpayConfig(
    val keyId: String,
    val orderId: String,
    val amount: Int,
    val currency: String,
    val name: String,
    val description: String,
    val prefillContact: String? = null,
    val prefillEmail: String? = null,
)
