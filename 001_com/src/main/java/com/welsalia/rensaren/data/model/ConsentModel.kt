/*
 * Serializable consent record whose JSON keys are the property names.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from decoded JSON yield accepted false and null
 * timestamps.
 */
@Serializable
data class ConsentModel(
    @SerialName("accepted")
    val accepted: Boolean = false,
    @SerialName("acceptedAt")
    val acceptedAt: String? = null,
    @SerialName("version")
    val version: String? = null
)
