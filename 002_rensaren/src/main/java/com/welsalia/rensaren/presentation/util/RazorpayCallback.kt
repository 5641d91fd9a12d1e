/*
 * Receives a payment's ids on success, or an error code and description on failure.
 */
package com.welsalia.rensaren.presentation.util

interface RazorpayCallback {
    fun onPaymentSuccess(razorpayOrderId: String, paymentId: String, signature: String)
    fun onPaymentError(code: Int, description: String)
}
