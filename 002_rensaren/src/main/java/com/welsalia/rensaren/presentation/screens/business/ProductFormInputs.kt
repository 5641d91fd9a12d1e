/*
 * Cleans raw typed text for product form fields and lets the user pick a date from a dialog. The
 * sanitize functions reduce input to digits: the decimal one also keeps a single dot, and the date
 * one adds dashes to build a YYYY-MM-DD shape. isIsoDate checks that a string is a real calendar
 * date. DatePickerDialogField seeds year, month and day dropdowns from a valid initial date, keeps
 * the day within the chosen month, and returns a zero-padded ISO string on OK. daysInMonth and
 * isLeapYear serve both the validation and the day list.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps digits and only the first dot; the digits after any later dots are kept but those dots are
 * dropped, so "1.2.3" becomes "1.23" and "a.5" becomes ".5".
 */
internal fun sanitizeDecimalInput(raw: String): String {
    if (raw.isBlank()) return ""
    val filtered = raw.filter { it.isDigit() || it == '.' }
    val segments = filtered.split('.')
    return when {
        segments.isEmpty() -> ""
        segments.size == 1 -> segments[0]
        else -> segments.first() + "." + segments.drop(1).joinToString("")
    }
}

internal fun sanitizeIntegerInput(raw: String): String = raw.filter { it.isDigit() }

/**
 * Shapes up to eight digits into YYYY-MM-DD while the user types, so "2024031" gives "2024-03-1".
 * It does not check ranges; isIsoDate does that.
 */
internal fun sanitizeDateInput(raw: String): String {
    val onlyDigits = raw.filter { it.isDigit() }.take(8)
    val yyyy = onlyDigits.take(4)
    val mm = onlyDigits.drop(4).take(2)
    val dd = onlyDigits.drop(6).take(2)
    return buildString {
        append(yyyy)
        if (mm.isNotEmpty()) append("-").append(mm)
        if (dd.isNotEmpty()) append("-").append(dd)
    }
}

/**
 * The regex fixes the digit positions, so the substrings always parse. The month and day are then
 * range-checked, so "2023-02-29" fails because 2023 is not a leap year.
 */
internal fun isIsoDate(value: String): Boolean = value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && value.let {
    val year = it.substring(0, 4).toIntOrNull() ?: return false
    val month = it.substring(5, 7).toIntOrNull() ?: return false
    val day = it.substring(8, 10).toIntOrNull() ?: return false
    if (month !in 1..12) return false
    day in 1..daysInMonth(year, month)
}

@Composable
internal fun DatePickerDialogField(
    title: String,
    initialDate: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    if (!visible) return

    // An invalid or empty initialDate falls back to a fixed date, so the substring parsing below
    // cannot throw.
    val parsed = if (isIsoDate(initialDate)) initialDate else "2026-01-01"
    // Keyed on initialDate, so if a different initial date arrives while the dialog is shown, the
    // picked values are reset to it.
    val yearState = remember(visible, initialDate) { mutableStateOf(parsed.substring(0, 4).toInt()) }
    val monthState = remember(visible, initialDate) { mutableStateOf(parsed.substring(5, 7).toInt()) }
    val dayState = remember(visible, initialDate) { mutableStateOf(parsed.substring(8, 10).toInt()) }

    // Keep the selected day valid when the year or month changes
    val daysInSelectedMonth = daysInMonth(yearState.value, monthState.value)
    // Changing state during composition triggers another pass. For example, picking April after 31
    // March clamps the day to 30, so the day list and the OK result stay valid.
    if (dayState.value > daysInSelectedMonth) dayState.value = daysInSelectedMonth

    // The dialog never hides itself; the caller must clear visible in onDismiss or onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val selected = "${yearState.value.toString().padStart(4, '0')}-${monthState.value.toString().padStart(2, '0')}-${dayState.value.toString().padStart(2, '0')}"
                    onConfirm(selected)
                }
            ) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = {
            Text(
                text = title,
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // An initial year outside 2000–2100 is still shown, but the user cannot pick it
                // again from the list.
                NumberDropdown(
                    label = "Year",
                    value = yearState.value,
                    values = (2000..2100).toList(),
                    onChange = { yearState.value = it }
                )
                NumberDropdown(
                    label = "Month",
                    value = monthState.value,
                    values = (1..12).toList(),
                    onChange = { monthState.value = it }
                )
                // The day list is rebuilt from the current year and month, so February 2024 offers
                // 1–29.
                NumberDropdown(
                    label = "Day",
                    value = dayState.value,
                    values = (1..daysInMonth(yearState.value, monthState.value)).toList(),
                    onChange = { dayState.value = it }
                )
            }
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NumberDropdown(
    label: String,
    value: Int,
    values: List<Int>,
    onChange: (Int) -> Unit
) {
    // Each dropdown keeps its own open flag, so opening one does not affect the others.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = !expanded.value }
    ) {
        // Read-only with a no-op onValueChange, so the value changes only when a menu item is
        // chosen.
        OutlinedTextField(
            value = value.toString(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
            },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth()
        )
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.exposedDropdownSize()
        ) {
            // Choosing an option reports it and then closes the menu.
            values.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.toString()) },
                    onClick = {
                        onChange(option)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

/**
 * Months outside 1–12 fall to 30; isIsoDate rejects those months before calling this.
 */
private fun daysInMonth(year: Int, month: Int): Int {
    return when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> if (isLeapYear(year)) 29 else 28
        else -> 30
    }
}

private fun isLeapYear(year: Int): Boolean {
    // Gregorian rule: 2024 and 2000 are leap years, 2100 is not.
    return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
}
