/*
 * Holds a phone number, its OTP and the new password for a reset.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val phone: String,
    val newPassword: String,
    val otp: String
)
