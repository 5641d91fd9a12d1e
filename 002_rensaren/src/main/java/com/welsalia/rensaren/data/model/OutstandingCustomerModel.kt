/*
 * Serializable customer record carrying an identifier, name and numeric balance.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when mobileNo, balance or lastUpdated are absent from input.
 */
@Serializable
data class OutstandingCustomerModel(
    val customerId: String,
    val name: String,
    val mobileNo: String? = null,
    val balance: Double = 0.0,
    val lastUpdated: String? = null
)
