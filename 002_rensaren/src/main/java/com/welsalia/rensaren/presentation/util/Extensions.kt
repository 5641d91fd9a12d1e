/*
 * Formats money and ISO date strings for display, and checks text fields against fixed patterns.
 * The phone check fails on empty text, while the Aadhar, PAN and GST checks accept it.
 */
package com.welsalia.rensaren.presentation.util

// Whole amounts are shown without decimals, others rounded to two decimal places.
fun formatCurrency(amount: Double): String {
    // Only values with no fractional part take this branch, so 5.0 shows as ₹5.
    val formatted = if (amount == amount.toLong().toDouble()) {
        "\u20b9${amount.toLong()}"
    } else {
        // Rounds to hundredths and builds the text from whole numbers: -3.5 gives -350, so sign
        // "-", 3 and 50, shown as ₹-3.50.
        val multiplied = Math.rint(amount * 100).toLong()
        val sign = if (multiplied < 0) "-" else ""
        val dollars = Math.abs(multiplied) / 100
        val cents = Math.abs(multiplied) % 100
        "\u20b9$sign$dollars.${cents.toString().padStart(2, '0')}"
    }
    return formatted
}

fun formatDate(isoDate: String): String = try {
    // Takes the first ten characters as a YYYY-MM-DD prefix and returns "DD Mon YYYY". Shorter or
    // malformed input throws and falls back to the original text.
    val datePart = isoDate.substring(0, 10)
    val parts = datePart.split("-")
    val months = listOf("", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // A month outside 1..12 leaves the month name blank.
    val m = parts[1].toIntOrNull() ?: 0
    "${parts[2]} ${if (m in 1..12) months[m] else ""} ${parts[0]}"
} catch (_: Exception) {
    isoDate
}

fun String.isValidPhone(): Boolean = matches(Regex("^[6-9]\\d{9}$"))
fun String.isValidAadhar(): Boolean = isEmpty() || matches(Regex("^\\d{12}$"))
fun String.isValidPAN(): Boolean = isEmpty() || matches(Regex("^[A-Z]{5}[0-9]{4}[A-Z]{1}$"))
fun String.isValidGST(): Boolean = isEmpty() || matches(Regex("^\\d{2}[A-Z]{5}\\d{4}[A-Z]{1}[A-Z\\d]{1}[Z]{1}[A-Z\\d]{1}$"))
