/*
 * Holds a ledger entry's type and amount, with optional note and date.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LedgerEntryRequest(
    val type: String,
    val amount: Double,
    val note: String? = null,
    val date: String? = null
)
