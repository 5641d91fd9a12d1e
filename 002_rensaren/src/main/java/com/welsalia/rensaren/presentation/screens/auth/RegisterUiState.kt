package com.welsalia.rensaren.presentation.screens.auth

/**
 * Step 0 holds the owner's account and OTP, step 1 the shop. Field errors are separate from
 * message, which carries OTP progress, and error, which carries request failures. Generated equals
 * compares the ByteArray fields by reference.
 */
data class RegisterUiState(
    // Step 0
    val name: String = "",
    val nameError: String? = null,
    val phone: String = "",
    val phoneError: String? = null,
    val email: String = "",
    val password: String = "",
    val passwordError: String? = null,
    val confirmPassword: String = "",
    val confirmPasswordError: String? = null,
    val otp: String = "",
    val isOtpSent: Boolean = false,
    val isSendingOtp: Boolean = false,
    val isOtpVerified: Boolean = false,
    val isVerifyingOtp: Boolean = false,
    // Step 1
    val shopName: String = "",
    val shopNameError: String? = null,
    val shopAddress: String = "",
    val shopAddressError: String? = null,
    val gstNumber: String = "",
    val gstError: String? = null,
    val certFileName: String? = null,
    val certBytes: ByteArray? = null,
    val certMimeType: String? = null,
    val shopImageFileName: String? = null,
    val shopImageBytes: ByteArray? = null,
    val shopImageMimeType: String? = null,
    val currentStep: Int = 0,
    // Consent
    val consentAccepted: Boolean = false,
    val showConsentDialog: Boolean = false,
    val consentChecked: Boolean = false,
    val consentError: String? = null,
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    // An OTP echoed back by a development server; the send-otp reply carries none, so it stays null.
    val devOtp: String? = null,
    val isRegistered: Boolean = false,
)
