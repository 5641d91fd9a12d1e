/*
 * Holds a bill's seller shop and owner details, which kotlinx.serialization maps to and from JSON
 * under the listed keys.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class BillSellerModel(
    @SerialName("shopLogoUrl")
    val shopLogoUrl: String? = null, // Shop logo image URL
    @SerialName("shopName")
    val shopName: String? = null,
    @SerialName("shopAddress")
    val shopAddress: String? = null,
    @SerialName("shopGstNumber")
    val shopGstNumber: String? = null,
    @SerialName("ownerName")
    val ownerName: String? = null,
    @SerialName("ownerPhone")
    val ownerPhone: String? = null
)
