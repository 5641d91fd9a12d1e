package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * A null limit means no cap.
 */
@Serializable
data class SubscriptionUsage(
    val used: Int,
    val limit: Int? = null,
)
