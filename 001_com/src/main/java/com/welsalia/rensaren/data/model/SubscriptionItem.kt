package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * One subscription entry: [kind] tells what sort of item it is, [targetId]
 * is the item it refers to and [businessId] the business it belongs to.
 */
@Serializable
data class SubscriptionItem(
    val kind: String,
    val targetId: String,
    val businessId: String,
    val title: String,
    val subtitle: String = "",
    val status: String,
    val validUntil: String? = null,
    val monthlyPrice: Long,
    val yearlyPrice: Long,
)
