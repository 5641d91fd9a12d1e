/*
 * Serializable subscription state: an enabled flag with item and order lists defaulting empty.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionOverview(
    val enabled: Boolean,
    val items: List<SubscriptionItem> = emptyList(),
    val orders: List<SubscriptionOrder> = emptyList(),
)
