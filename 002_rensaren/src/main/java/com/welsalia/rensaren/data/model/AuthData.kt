/*
 * Maps JSON keys "token" and "user" onto a token string and a UserModel.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthData(
    @SerialName("token")
    val token: String,
    @SerialName("user")
    val user: UserModel
)
