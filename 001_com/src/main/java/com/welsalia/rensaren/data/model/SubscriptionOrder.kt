/*
 * Holds one subscription order as a serializable record; decoded input may omit currency, which
 * then becomes INR, and the three nullable fields, which become null.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionOrder(
    val id: String,
    val kind: String,
    val targetId: String,
    val status: String,
    val amount: Long,
    val currency: String = "INR",
    val period: String,
    val orderId: String? = null,
    val keyId: String? = null,
    val validUntil: String? = null,
)
