/*
 * Holds one customer record that kotlinx.serialization can encode and decode.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name must be present when decoding; id maps to the key _id, and absent fields become
 * null or 0.0.
 */
@Serializable
data class CustomerModel(
    @SerialName("_id")
    val id: String,
    val name: String,
    val photo: String? = null,
    val address: String? = null,
    val state: String? = null,
    val group: String? = null,
    val mobileNo: String? = null,
    val adharNo: String? = null,
    val gstNo: String? = null,
    val openingBalance: Double = 0.0
)
