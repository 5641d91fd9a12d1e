/*
 * One statement row, where only createdAt, type, amount and balanceDelta are required and other
 * fields default to zero or null.
 */
package com.welsalia.rensaren.presentation.util

data class OutstandingLedgerDocumentEntry(
    val createdAt: String?,
    val type: String,
    val amount: Double,
    val balanceDelta: Double,
    val note: String? = null,
    val billNumber: String? = null,
    val cashIn: Double = 0.0,
    val cashOut: Double = 0.0,
    val runningBalance: Double? = null,
    val status: String? = null,
    val warning: String? = null,
)
