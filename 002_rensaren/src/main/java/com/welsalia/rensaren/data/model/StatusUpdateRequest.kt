/*
 * Holds one status string in a class that kotlinx.serialization can encode and decode.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusUpdateRequest(
    val status: String
)
