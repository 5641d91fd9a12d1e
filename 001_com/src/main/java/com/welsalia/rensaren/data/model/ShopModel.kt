/*
 * Defines a serializable shop record with a required name and address, plus optional state, tax
 * number, certificate and image fields, each mapped to a JSON key of the same name.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so input without those keys still decodes, but name and
 * address have no default and must be present.
 */
@Serializable
data class ShopModel(
    @SerialName("name")
    val name: String,
    @SerialName("address")
    val address: String,
    @SerialName("state")
    val state: String? = null,
    @SerialName("gstNumber")
    val gstNumber: String? = null,
    @SerialName("establishmentCertificate")
    val establishmentCertificate: String? = null,
    @SerialName("image")
    val image: String? = null,
    @SerialName("logoUrl")
    val logoUrl: String? = null
)
