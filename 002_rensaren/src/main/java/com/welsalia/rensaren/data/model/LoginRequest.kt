/*
 * Holds phone and password credentials, convertible through kotlinx.serialization.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val phone: String,
    val password: String
)
