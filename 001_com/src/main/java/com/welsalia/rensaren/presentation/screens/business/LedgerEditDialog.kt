/*
 * Keeps the form fields in state keyed on the entry's id and version, so a reload that brings a
 * new version resets them to the saved values. For a bill payment, an effect fetches the bill. The
 * dialog shows that load's error and retry or a loading indicator, and Save stays disabled until
 * the bill is present. Save hands the parsed amount to onSave along with the bill's version when
 * one is loaded, or the entry's version otherwise. The date picker is drawn outside the
 * AlertDialog and is driven by a local visibility flag.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.util.statementDate
import com.welsalia.rensaren.util.Result

/**
 * Edits one entry. A ledger entry changes its amount, note and date and is saved with the entry's
 * version; a bill payment changes its amount and payment mode and is saved with the version of its
 * bill, which is loaded here. onSave gets (amount, note, date, paymentMode, version); onSaved
 * reloads the entry, which is how a stale version is resolved.
 */
@Composable
internal fun LedgerEditDialog(
    entry: CustomerLedgerEntryModel,
    repository: BusinessRepository,
    isBillPayment: Boolean,
    isSaving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onSave: (Double, String, String?, String, Int) -> Unit,
) {
    // Keyed on id and version, so after onSaved brings back a newer version the field refills. For
    // example, 250.0 shows as "250" through plainAmount.
    var amount by remember(entry.id, entry.version) { mutableStateOf(plainAmount(entry.amount)) }
    var note by remember(entry.id, entry.version) { mutableStateOf(entry.note.orEmpty()) }
    // A null createdAt gives an empty date, and a blank date is sent to onSave as null.
    var date by remember(entry.id, entry.version) { mutableStateOf(statementDate(entry.createdAt).orEmpty()) }
    // Falls back to "cash" when the entry has no mode, and is overwritten by the bill's mode once
    // the bill loads.
    var paymentMode by remember(entry.id, entry.version) { mutableStateOf(entry.paymentMode ?: "cash") }
    var datePicker by remember { mutableStateOf(false) }
    // The bill a payment belongs to, for its version; null until loaded.
    var bill by remember(entry.id) { mutableStateOf<Result<BillModel>?>(null) }
    // Incrementing this counter is the only way to rerun the bill fetch without a change to the
    // entry.
    var billAttempt by remember(entry.id) { mutableStateOf(0) }
    if (isBillPayment) {
        // Reruns whenever the id, version or attempt count changes. Each run first sets Loading,
        // so the else branch below shows the indicator.
        LaunchedEffect(entry.id, entry.version, billAttempt) {
            bill = Result.Loading
            // This requires entry.bill to be non-null whenever isBillPayment is true, because the
            // !! throws otherwise.
            bill = repository.getBill(entry.bill!!.id)
            (bill as? Result.Success)?.data?.let { paymentMode = it.paymentMode }
        }
    }
    val loadedBill = (bill as? Result.Success)?.data
    // Trimmed before parsing, so " 12.5 " gives 12.5, while "abc" or "" gives null.
    val parsed = amount.trim().toDoubleOrNull()
    // A blank, zero or negative amount is refused.
    val amountError = if (parsed == null || !parsed.isFinite() || parsed <= 0.0) "Enter an amount greater than zero." else null
    // A bill payment cannot be saved until its bill has loaded, because its version must come from
    // the bill.
    val canSave = !isSaving && amountError == null && (!isBillPayment || loadedBill != null)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isBillPayment) "Edit bill payment" else "Edit transaction") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (isBillPayment) {
                    entry.bill?.billNumber?.let { Text("Bill $it", style = MaterialTheme.typography.titleSmall) }
                    when (val state = bill) {
                        is Result.Error -> {
                            Text(state.message, color = MaterialTheme.colorScheme.error)
                            // Setting bill to null shows the loading indicator at once. The
                            // counter restarts the effect, and onSaved also reloads the entry.
                            TextButton(onClick = { bill = null; billAttempt++; onSaved() }) { Text("Retry") }
                        }
                        is Result.Success -> Unit
                        else -> InlineLoadingIndicator(Modifier.fillMaxWidth())
                    }
                }
                // The error text appears only once something is typed, so a blank amount disables
                // Save without showing an error.
                DukanTextField(
                    amount,
                    { amount = sanitizeDecimalInput(it) },
                    "Amount",
                    Modifier.fillMaxWidth(),
                    isError = amount.isNotBlank() && amountError != null,
                    errorMessage = amountError.takeIf { amount.isNotBlank() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    enabled = !isSaving,
                )
                if (isBillPayment) {
                    // The map's keys are what is stored in paymentMode, and its values are the
                    // labels shown.
                    EditorChoice("Payment mode", paymentMode, linkedMapOf("cash" to "Cash", "credit" to "Credit", "mixed" to "Mixed"), !isSaving) { paymentMode = it }
                } else {
                    // The note is cut to 500 characters as it is typed.
                    DukanTextField(note, { note = it.take(500) }, "Note", Modifier.fillMaxWidth(), singleLine = false, maxLines = 4, enabled = !isSaving)
                    OutlinedButton(onClick = { datePicker = true }, enabled = !isSaving) { Text("Date: ${date.ifBlank { "Select date" }}") }
                }
                if (isSaving) InlineLoadingIndicator(Modifier.fillMaxWidth())
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // After a failed save (for example a newer version saved elsewhere) the
                    // latest entry can be loaded.
                    TextButton(onClick = onSaved, enabled = !isSaving) { Text("Reload latest") }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val value = parsed ?: return@TextButton
                    onSave(value, note.trim(), date.ifBlank { null }, paymentMode, loadedBill?.version ?: entry.version)
                },
                enabled = canSave,
            ) { Text(if (isSaving) "Saving..." else "Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("Cancel") } },
    )
    // The picker starts from the current date text, and confirming replaces that text.
    DatePickerDialogField(
        title = "Transaction date",
        initialDate = date,
        visible = datePicker,
        onDismiss = { datePicker = false },
        onConfirm = { date = it; datePicker = false },
    )
}

/**
 * Whole values drop the fraction, so 300.0 gives "300", while 12.5 stays "12.5".
 */
private fun plainAmount(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
