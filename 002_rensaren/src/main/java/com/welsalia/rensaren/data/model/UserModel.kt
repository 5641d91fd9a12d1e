/*
 * Holds a user's profile, with a nested shop and optional consent, and is serializable through
 * kotlinx.serialization.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input; for example, shopStatus then becomes
 * "pending".
 */
@Serializable
data class UserModel(
    val id: String,
    val name: String,
    val phone: String,
    val email: String? = null,
    val shop: ShopModel,
    val shopStatus: String = "pending",
    val isVerified: Boolean = false,
    val canChargeExtraGst: Boolean = false,
    val consent: ConsentModel? = null,
    val createdAt: String? = null
)
