/*
 * Input for a statement document. Only customerName, shopName, shopAddress, the four totals and
 * entries are read by the desktop manager, and entries become table rows in list order.
 */
package com.welsalia.rensaren.presentation.util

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
    val entries: List<OutstandingLedgerDocumentEntry>
)
