/*
 * Holds a consent record; missing JSON keys default to not accepted, with no timestamp or version.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentModel(
    @SerialName("accepted")
    val accepted: Boolean = false,
    @SerialName("acceptedAt")
    val acceptedAt: String? = null,
    @SerialName("version")
    val version: String? = null
)
