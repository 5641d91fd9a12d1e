/*
 * Holds one active session decoded by kotlinx.serialization, taking id from the _id key.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing ip decodes as Unknown; missing location or deviceDetails decode as null.
 */
@Serializable
data class ActiveSession(
    @SerialName("_id") val id: String,
    val deviceName: String,
    val ip: String = "Unknown",
    val location: String? = null,
    val deviceDetails: String? = null,
    val lastActive: String,
    val createdAt: String,
)
