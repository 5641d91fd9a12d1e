/*
 * Holds a user record that kotlinx.serialization reads and writes, where id, name and phone must
 * be present and every other property falls back to its default when missing.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without accessRole or shopStatus decodes as "owner" and "pending". Each SerialName
 * matches its property name, so the keys are unchanged.
 */
@Serializable
data class UserModel(
    @SerialName("id")
    val id: String,
    val accountId: String? = null,
    val businessId: String? = null,
    val accessRole: String = "owner",
    val permissions: List<String> = emptyList(),
    val subscriptionReadOnly: Boolean = false,
    val subscriptionMessage: String? = null,
    val accountName: String? = null,
    val accountPhone: String? = null,
    val ownerPhone: String? = null,
    @SerialName("name")
    val name: String,
    @SerialName("phone")
    val phone: String,
    @SerialName("email")
    val email: String? = null,
    @SerialName("shop")
    val shop: ShopModel? = null,
    @SerialName("shopStatus")
    val shopStatus: String = "pending",
    @SerialName("isVerified")
    val isVerified: Boolean = false,
    @SerialName("canChargeExtraGst")
    val canChargeExtraGst: Boolean = false,
    @SerialName("consent")
    val consent: ConsentModel? = null,
    @SerialName("createdAt")
    val createdAt: String? = null
)
