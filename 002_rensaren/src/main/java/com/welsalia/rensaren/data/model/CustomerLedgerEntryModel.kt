/*
 * Holds one customer ledger entry for kotlinx serialization, reading its id from the "_id" key and
 * optionally a bill.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; amount and balanceDelta then become 0.0, and
 * the rest become null.
 */
@Serializable
data class CustomerLedgerEntryModel(
    @SerialName("_id") val id: String,
    val type: String,
    val amount: Double = 0.0,
    val balanceDelta: Double = 0.0,
    val note: String? = null,
    val bill: LedgerBillModel? = null,
    val createdAt: String? = null,
)
