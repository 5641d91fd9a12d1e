/*
 * Turns Razorpay checkout results into two settlement lambdas: a success passes order id, payment
 * id and signature through unchanged and in the same order, while an error becomes one user-facing
 * message.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import com.welsalia.rensaren.presentation.util.RazorpayCallback

internal class SettlementRazorpayCallback(
    private val onSettlementSuccess: (String, String, String) -> Unit,
    private val onSettlementFailed: (String) -> Unit
) : RazorpayCallback {
    override fun onPaymentSuccess(razorpayOrderId: String, paymentId: String, signature: String) {
        onSettlementSuccess(razorpayOrderId, paymentId, signature)
    }
    /**
     * The description argument is not forwarded; any other code, say 5, gets the generic retry
     * message.
     */
    override fun onPaymentError(code: Int, description: String) {
        // Error code 0 is a user cancellation (the checkout's cancel page reports 0), 2 a network
        // failure
        onSettlementFailed(
            when (code) {
                0 -> "Payment was cancelled."
                2 -> "Payment failed due to a network error. Please try again."
                else -> "Payment failed. Please try again."
            }
        )
    }
}
