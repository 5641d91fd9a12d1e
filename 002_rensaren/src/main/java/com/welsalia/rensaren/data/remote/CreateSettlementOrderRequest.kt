/*
 * Serializable request body naming the defaulter whose settlement order is created.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateSettlementOrderRequest(
    val defaulterId: String
)
