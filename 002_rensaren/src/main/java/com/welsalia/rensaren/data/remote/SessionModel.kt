/*
 * Serializable session record; a payload without isCurrentSession decodes it as false.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SessionModel(
    val _id: String,
    val deviceName: String,
    val ip: String,
    val lastActive: String,
    val deviceDetails: String,
    val isCurrentSession: Boolean = false
)
