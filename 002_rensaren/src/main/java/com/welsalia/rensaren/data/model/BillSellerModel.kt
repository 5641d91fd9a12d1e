/*
 * Holds a bill's shop and owner details as a serializable data class whose JSON keys match its
 * property names.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so JSON that leaves out any of these keys still
 * decodes.
 */
@Serializable
data class BillSellerModel(
    @SerialName("shopName")
    val shopName : String? = null,
    @SerialName("shopAddress")
    val shopAddress : String? = null,
    @SerialName("shopGstNumber")
    val shopGstNumber : String? = null,
    @SerialName("ownerName")
    val ownerName : String? = null,
    @SerialName("ownerPhone")
    val ownerPhone : String? = null,
)
