package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Reply to a staff registration OTP request: an optional notice and the seconds to wait before
 * another code can be asked for.
 */
@Serializable
data class RegistrationOtpResponse(
    val message: String? = null,
    val retryAfterSeconds: Int = 0
)
