/*
 * One ledger line: its time, kind, amount, balance change, and an optional note and bill number.
 */
package com.welsalia.rensaren.presentation.util

data class OutstandingLedgerDocumentEntry(
    val createdAt: String?,
    val type: String,
    val amount: Double,
    val balanceDelta: Double,
    val note: String? = null,
    val billNumber: String? = null,
)
