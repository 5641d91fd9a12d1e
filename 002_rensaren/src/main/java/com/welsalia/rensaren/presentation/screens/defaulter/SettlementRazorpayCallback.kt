package com.welsalia.rensaren.presentation.screens.defaulter

import com.welsalia.rensaren.presentation.util.RazorpayCallback

/**
 * Adapts RazorpayCallback to two lambdas. On failure only a readable message is passed on. The raw
 * code and description are dropped.
 */
private class SettlementRazorpayCallback(
    private val onSettlementSuccess: (String, String, String) -> Unit,
    private val onSettlementFailed: (String) -> Unit
) : RazorpayCallback {
    override fun onPaymentSuccess(razorpayOrderId: String, paymentId: String, signature: String) {
        onSettlementSuccess(razorpayOrderId, paymentId, signature)
    }
    override fun onPaymentError(code: Int, description: String) {
        // Error code 0 is reported as a network failure, 2 as a user cancellation
        onSettlementFailed(
            when (code) {
                0 -> "Payment failed due to a network error. Please try again."
                2 -> "Payment was cancelled."
                else -> "Payment failed. Please try again."
            }
        )
    }
}
