/*
 * Serializable request pairing a business name with its shop and an optional request id.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BusinessProfileRequest(
    val name: String,
    val shop: ShopModel,
    val requestId: String? = null
)
