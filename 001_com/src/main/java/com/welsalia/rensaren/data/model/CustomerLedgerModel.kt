/*
 * Holds one customer's ledger with its balance, entries and statement details, ready for
 * serialization.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults, so a bare customer yields zero balance
 * and version 1.
 */
@Serializable
data class CustomerLedgerModel(
    val customer: CustomerModel,
    val balance: Double = 0.0,
    val entries: List<CustomerLedgerEntryModel> = emptyList(),
    val asOf: String? = null,
    val statementVersion: Int = 1
)
