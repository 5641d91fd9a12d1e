/*
 * Helpers for a customer ledger statement: they turn entry timestamps into Asia/Kolkata calendar
 * days, sum money in whole paise, and give labels for entry types and balances. statementRange
 * runs every entry's timestamp through statementDate and compares the results as ISO date strings,
 * both to pick the entries in the range and to total the opening balance before it.
 */
package com.welsalia.rensaren.presentation.util

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * A 10-character value is taken to be a date already and returned unchanged; anything else is
 * parsed as an Instant and turned into a Kolkata date, and a parse failure gives null.
 */
fun statementDate(value: String?): String? {
    if (value == null) return null
    if (value.length == 10) return value
    return runCatching {
        Instant.parse(value).toLocalDateTime(TimeZone.of("Asia/Kolkata")).date.toString()
    }.getOrNull()
}

/** Today in the Asia/Kolkata calendar, the day the ledger and the Day Book count in. */
fun statementToday(): String = Clock.System.now().toLocalDateTime(TimeZone.of("Asia/Kolkata")).date.toString()

/** Sums in whole paise to avoid floating-point drift. */
fun statementSum(values: List<Double>): Double = values.sumOf { (it * 100).roundToLong() } / 100.0

/**
 * Unknown types fall back to their code with underscores turned into spaces; the credit variants
 * share labels with the plain bill types.
 */
fun statementType(type: String): String = when (type) {
    "you_gave" -> "Payment sent"
    "you_got" -> "Payment received"
    "sale" -> "Sale bill"
    "sale_return" -> "Sale return"
    "purchase" -> "Purchase bill"
    "purchase_return" -> "Purchase return"
    "opening_balance" -> "Opening balance"
    "credit_note" -> "Credit adjustment"
    "debit_note" -> "Debit adjustment"
    "bill_payment" -> "Bill payment / refund sent"
    "bill_receipt" -> "Bill payment / refund received"
    "purchase_credit" -> "Purchase bill"
    "sale_credit" -> "Sale bill"
    else -> type.replace('_', ' ')
}

/**
 * Positive means the customer owes the shop and negative means the shop owes; the amount is always
 * formatted as a magnitude.
 */
fun statementBalance(value: Double): String = when {
    value > 0 -> "${formatCurrency(value)} receivable"
    value < 0 -> "${formatCurrency(abs(value))} payable"
    else -> "${formatCurrency(0.0)} · Settled"
}

@Suppress("LongMethod", "CyclomaticComplexMethod")
fun statementRange(entries: List<CustomerLedgerEntryModel>, start: String, end: String): StatementRange {
    val selected = entries.filter { item ->
        val date = statementDate(item.createdAt)
        when {
            // An entry whose date cannot be read is kept only when the range is fully open.
            date == null -> start.isBlank() && end.isBlank()
            start.isNotBlank() && date < start -> false
            end.isNotBlank() && date > end -> false
            else -> true
        }
    }
    val opening = if (start.isBlank()) {
        0.0
    } else {
        // The opening balance sums every delta dated before start, so with a blank start it is
        // zero.
        statementSum(entries.filter { statementDate(it.createdAt).let { d -> d != null && d < start } }.map { it.balanceDelta })
    }
    val debit = statementSum(selected.map { it.balanceDelta.coerceAtLeast(0.0) })
    val credit = statementSum(selected.map { (-it.balanceDelta).coerceAtLeast(0.0) })
    // For example, opening 100 with deltas +50 and -30 gives debit 50, credit 30 and closing 100 +
    // 50 - 30 = 120.
    val closing = statementSum(listOf(opening, debit, -credit))
    val cashIn = statementSum(selected.map { it.cashIn })
    val cashOut = statementSum(selected.map { it.cashOut })
    return StatementRange(selected, opening, debit, credit, closing, cashIn, cashOut)
}
