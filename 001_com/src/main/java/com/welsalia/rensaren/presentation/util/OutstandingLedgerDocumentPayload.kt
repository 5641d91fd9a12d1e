/*
 * Holds the customer, shop, period and amount data for one outstanding-ledger document as a single
 * immutable value.
 */
package com.welsalia.rensaren.presentation.util

/**
 * Only the contact, GST and date fields may be null; opening and closing balances and cash totals
 * default to 0.0 when omitted, so an omitted value reads the same as a real zero.
 */
data class OutstandingLedgerDocumentPayload(
    val customerName: String,
    val customerPhone: String? = null,
    val customerAddress: String? = null,
    val shopName: String,
    val shopAddress: String,
    val shopGstNumber: String? = null,
    val ownerName: String? = null,
    val ownerPhone: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val currentOutstanding: Double,
    val totalYouGave: Double,
    val totalYouGot: Double,
    val periodNetChange: Double,
    val entries: List<OutstandingLedgerDocumentEntry>,
    val openingBalance: Double = 0.0,
    val closingBalance: Double = 0.0,
    val cashIn: Double = 0.0,
    val cashOut: Double = 0.0
)
