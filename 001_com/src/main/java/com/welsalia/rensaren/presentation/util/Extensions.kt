package com.welsalia.rensaren.presentation.util

import kotlin.text.Regex
import kotlinx.datetime.toLocalDateTime

fun formatCurrency(amount: Double): String {
    // Whole amounts print without decimals, e.g. 250.0 gives "₹250" and 250.5 gives "₹250.50".
    return if (amount == amount.toLong().toDouble()) {
        "₹${amount.toLong()}"
    } else {
        // Rounding to whole paise before splitting keeps float error out of the decimals, e.g.
        // 12.5 gives 1250 and so "₹12.50"; -0.05 gives "₹-0.05".
        val tempCents = kotlin.math.round(amount * 100).toLong()
        // Sign is written once so negative amounts keep two-digit paise
        val sign     = if (tempCents < 0) "-" else ""
        val absCents = kotlin.math.abs(tempCents)
        val intPart  = absCents / 100
        val decPart  = absCents % 100
        "₹$sign$intPart.${decPart.toString().padStart(2, '0')}"
    }
}

/**
 * Index 0 is blank so a month number 1..12 indexes directly; an out-of-range month gives an empty
 * name.
 */
private val monthNames = listOf("", "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December")

/**
 * Formats an ISO instant in IST as "d MMMM yyyy hh:mm AM/PM", e.g. "2 January 2026 11:30 AM".
 * A plain "yyyy-MM-dd" date becomes "dd MMMM yyyy"; unparseable input is returned unchanged.
 */
fun formatDate(isoDate: String): String {
    return try {
        if (isoDate.contains("T")) {
            val instant = kotlin.time.Instant.parse(isoDate)
            val ist     = instant.toLocalDateTime(kotlinx.datetime.TimeZone.of("Asia/Kolkata"))
            val month   = monthNames.getOrNull(ist.monthNumber) ?: ""
            val hour    = ist.hour
            val minute  = ist.minute
            val amPm    = if (hour >= 12) "PM" else "AM"
            // Midnight and noon both show as 12, e.g. 00:05 gives "12:05 AM" and 13:30 gives
            // "01:30 PM"; the hour is zero-padded but the day is not.
            val h       = if (hour % 12 == 0) 12 else hour % 12
            val mStr    = minute.toString().padStart(2, '0')
            val hStr    = h.toString().padStart(2, '0')
            "${ist.dayOfMonth} $month ${ist.year} $hStr:$mStr $amPm"
        } else {
            // substring throws on input shorter than 10 characters, which returns the input
            // unchanged; the day stays as written, e.g. "2026-01-02" gives "02 January 2026".
            val datePart = isoDate.substring(0, 10)
            val p        = datePart.split("-")
            val month    = monthNames.getOrNull(p[1].toIntOrNull() ?: 0) ?: ""
            "${p[2]} $month ${p[0]}"
        }
    } catch (e: Exception) { isoDate }
}

/**
 * Formats an ISO instant (in IST) or a "yyyy-MM-dd" date as "d MMMM yyyy", e.g. "2 January 2026".
 * Unparseable input falls back to its first 10 characters.
 */
fun formatDateOnly(isoDate: String): String {
    return try {
        if (isoDate.contains("T")) {
            val instant = kotlin.time.Instant.parse(isoDate)
            val ist     = instant.toLocalDateTime(kotlinx.datetime.TimeZone.of("Asia/Kolkata"))
            formatDateParts(ist.dayOfMonth, ist.monthNumber, ist.year)
        } else {
            // take never throws; a non-numeric part makes toInt throw and the result is the first
            // 10 characters.
            val datePart = isoDate.take(10)
            val p        = datePart.split("-")
            formatDateParts(p[2].toInt(), p[1].toInt(), p[0].toInt())
        }
    } catch (e: Exception) { isoDate.take(10) }
}

private fun formatDateParts(day: Int, month: Int, year: Int): String {
    val mn = monthNames.getOrNull(month) ?: ""
    return "${day} $mn $year"
}

/**
 * Exactly ten digits starting with 6-9, with no country code, spaces or dashes.
 */
fun String.isValidPhone(): Boolean = this.matches(Regex("^[6-9]\\d{9}$"))

/**
 * An empty string passes here, as it does for PAN and GST.
 */
fun String.isValidAadhar(): Boolean = this.isEmpty() || this.matches(Regex("^\\d{12}$"))

fun String.isValidPAN(): Boolean = this.isEmpty() || this.matches(Regex("^[A-Z]{5}[0-9]{4}[A-Z]{1}$"))

/**
 * Fifteen characters, and the fourteenth must be Z.
 */
fun String.isValidGST(): Boolean = this.isEmpty() || this.matches(Regex("^\\d{2}[A-Z]{5}\\d{4}[A-Z]{1}[A-Z\\d]{1}[Z]{1}[A-Z\\d]{1}$"))
