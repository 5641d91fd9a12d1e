/*
 * Customer record with an outstanding balance, carried as JSON through kotlinx.serialization.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only customerId and name are required when decoding; missing keys become null or 0.0, and
 * SerialName keeps the JSON keys fixed if properties are renamed.
 */
@Serializable
data class OutstandingCustomerModel(
    @SerialName("customerId")
    val customerId: String,
    @SerialName("name")
    val name: String,
    @SerialName("mobileNo")
    val mobileNo: String? = null,
    @SerialName("balance")
    val balance: Double = 0.0,
    @SerialName("lastUpdated")
    val lastUpdated: String? = null,
    @SerialName("photo")
    val photo: String? = null,
)
