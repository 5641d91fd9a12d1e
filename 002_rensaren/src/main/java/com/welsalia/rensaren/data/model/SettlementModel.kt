package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * amountPaid is in hundredths (the UI divides it by 100); both fields may be absent.
 */
@Serializable
data class SettlementModel(
    val amountPaid: Double? = null,
    val settledAt: String? = null
)
