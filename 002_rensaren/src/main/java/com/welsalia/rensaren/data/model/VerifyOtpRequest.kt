package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys of the verify-otp request body.
 */
@Serializable
data class VerifyOtpRequest(
    val phone: String,
    val otp: String
)
