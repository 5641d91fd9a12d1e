/*
 * Serializable payload with an edited amount, note, optional date and expected version.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LedgerEntryEditRequest(
    val amount: Double,
    val note: String,
    val date: String?,
    val expectedVersion: Int,
)
