/*
 * Renders a ledger payload as one self-contained HTML page, with a balance summary followed by a
 * table that has one row per entry. Each row takes its date and type label from statementDate and
 * statementType, and splits balanceDelta into a debit or credit column. Every value taken from the
 * payload is escaped before it is placed in the markup.
 */
package com.welsalia.rensaren.presentation.util

import kotlin.ranges.coerceAtLeast

/**
 * Bill number, status, running balance and warning are added only when non-null, and the note only
 * when non-blank; the money in and out part is always present, so the result is never empty.
 */
fun statementEntryDescription(entry: OutstandingLedgerDocumentEntry): String {
    val parts = buildList {
        entry.billNumber?.let { add("Bill $it") }
        entry.status?.let { add("Status: $it") }
        add("Money in: ${formatCurrency(entry.cashIn)}; Money out: ${formatCurrency(entry.cashOut)}")
        entry.runningBalance?.let { add("Balance after entry: ${statementBalance(it)}") }
        entry.note?.takeIf { it.isNotBlank() }?.let { add(it) }
        entry.warning?.let { add("Review: $it") }
    }
    return parts.joinToString(" | ")
}

/**
 * The ampersand is replaced first so the entities added by the later replacements are not escaped
 * again.
 */
private fun statementEscape(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

fun customerStatementHtml(payload: OutstandingLedgerDocumentPayload): String {
    // A null value prints as "-", so an entry date that statementDate cannot read shows "-".
    fun esc(value: String?): String = statementEscape(value ?: "-")

    fun amount(value: Double): String = esc(formatCurrency(value))

    // A positive delta fills the debit column and a negative one fills the credit column as its
    // magnitude; the other column shows a formatted zero.
    val rows = payload.entries.joinToString("\n") { entry ->
        """<tr>
            <td>${esc(statementDate(entry.createdAt))}</td>
            <td><b>${esc(statementType(entry.type))}</b><br/>Amount: ${amount(entry.amount)}<br/>${esc(statementEntryDescription(entry))}</td>
            <td class="number">${amount(entry.balanceDelta.coerceAtLeast(0.0))}</td>
            <td class="number">${amount((-entry.balanceDelta).coerceAtLeast(0.0))}</td>
        </tr>"""
    }
    // The header row is set as a table header group so print layouts can repeat it on each page;
    // with no entries a single placeholder row fills the table.
    return """<!DOCTYPE html>
        <html><head><meta charset="UTF-8"/><style>
        @page { size: A4; margin: 18mm 12mm; }
        body { font-family: sans-serif; font-size: 10px; color: #1F2A30; }
        h1 { font-size: 18px; color: #0F4C5C; } h2 { font-size: 14px; }
        table { width: 100%; border-collapse: collapse; table-layout: fixed; }
        thead { display: table-header-group; }
        th, td { border: 1px solid #C8C1B7; padding: 6px; vertical-align: top; word-wrap: break-word; }
        th { background: #D5ECF2; text-align: left; } .number { text-align: right; }
        .summary { padding: 10px; background: #F7F4EE; margin: 12px 0; }
        </style></head><body>
        <h1>${esc(payload.shopName)}</h1><p>${esc(payload.shopAddress)}</p>
        <h2>Customer account statement</h2>
        <p>${esc(payload.customerName)} | ${esc(payload.customerPhone)}<br/>${esc(payload.customerAddress)}</p>
        <p>Range (IST): ${esc(payload.startDate ?: "All time")} to ${esc(payload.endDate ?: "Statement time")}</p>
        <div class="summary">
        <p>Opening: ${esc(statementBalance(payload.openingBalance))}</p>
        <p>Debit: ${amount(payload.totalYouGave)} | Credit: ${amount(payload.totalYouGot)}</p>
        <p><b>Range closing: ${esc(statementBalance(payload.closingBalance))}</b></p>
        <p>Money in: ${amount(payload.cashIn)} | Money out: ${amount(payload.cashOut)}</p>
        <p>Current account: ${esc(statementBalance(payload.currentOutstanding))}</p>
        <p>Opening + debit - credit = closing. Debit increases the receivable balance; credit reduces it.
        Bills and adjustments are not cash payments. Bill payments at issuance appear separately.
        Cancelled records have no balance/cash effect.</p></div>
        <table><thead><tr><th style="width:15%">Date (IST)</th><th style="width:51%">Entry / details</th>
        <th style="width:17%">Debit</th><th style="width:17%">Credit</th></tr></thead><tbody>
        ${rows.ifEmpty { """<tr><td colspan="4">No entries in this date range.</td></tr>""" }}
        </tbody></table></body></html>""".trimIndent()
}
