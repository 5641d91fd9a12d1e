/*
 * Serializable summary of one business, with its shop, shop status, customer count, access role
 * and permissions.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: status "pending", zero customers, role "owner", no
 * permissions.
 */
@Serializable
data class BusinessSummary(
    val id: String,
    val name: String,
    val shop: ShopModel,
    val shopStatus: String = "pending",
    val customerCount: Int = 0,
    val accessRole: String = "owner",
    val permissions: List<String> = emptyList(),
)
