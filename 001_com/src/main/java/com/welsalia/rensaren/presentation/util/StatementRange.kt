/*
 * Bundles ledger entries with their opening, debit, credit, closing, cash-in and cash-out totals
 * as one immutable value.
 */
package com.welsalia.rensaren.presentation.util

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel

data class StatementRange(
    val entries: List<CustomerLedgerEntryModel>,
    val opening: Double,
    val debit: Double,
    val credit: Double,
    val closing: Double,
    val cashIn: Double,
    val cashOut: Double
)
