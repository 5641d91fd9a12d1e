/*
 * Immutable snapshot of the forgot-password screen, holding the entered fields, the OTP progress
 * flags, a general error or success message and per-field errors. The defaults describe the empty
 * starting form.
 */
package com.welsalia.rensaren.presentation.screens.auth

data class ForgotPasswordUiState(
    val mobile: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val otp: String = "",
    val otpSent: Boolean = false,
    val isSendingOtp: Boolean = false,
    val isOtpVerified: Boolean = false,
    val isVerifyingOtp: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val isSuccess: Boolean = false,
    val mobileError: String? = null,
    val passwordError: String? = null,
    val confirmPasswordError: String? = null
)
