/*
 * Serializable request holding one required phone string with no default.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpRequest(
    val phone: String
)
