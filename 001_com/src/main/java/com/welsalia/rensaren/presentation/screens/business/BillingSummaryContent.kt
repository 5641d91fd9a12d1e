/*
 * Renders the bill footer: item and unit counts, the grand total, a taxable, GST and credit
 * breakdown, any error or validation message, and the save button. Pressing save either sends a
 * correction of an existing bill through onSaveEdit or saves a new bill through the view model,
 * then resets the paid field to zero.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.util.formatCurrency

@Composable
internal fun BillingSummaryContent(
    taxable: Double,
    gst: Double,
    total: Double,
    actualPaid: Double,
    state: BusinessUiState,
    validation: String?,
    canSave: Boolean,
    customerState: MutableState<CustomerModel?>,
    isReturn: Boolean,
    editing: Boolean,
    paymentState: MutableState<String>,
    cart: SnapshotStateList<DraftBillRow>,
    dateState: MutableState<String>,
    originalDate: String,
    existingBill: BillModel?,
    photoState: MutableState<String?>,
    notesState: MutableState<String>,
    invoiceState: MutableState<String>,
    billType: String,
    onSaveEdit: (BillRequest) -> Unit,
    viewModel: BusinessViewModel,
    paidState: MutableState<String>,
    onBillOpen: (String) -> Unit,
    title: String
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Quantities that do not parse as whole numbers count as zero, so rows "2", "x" and
            // "3" give 3 items and 5 units.
            val unitCount = cart.sumOf { it.quantity.toLongOrNull() ?: 0L }
            Text("${cart.size} items · $unitCount units", style = MaterialTheme.typography.bodySmall)
            Text(formatCurrency(total), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Credit is the unpaid remainder, floored at zero: a total of 500 with 350 paid shows 150,
        // while 600 paid shows 0 rather than a negative amount.
        Text("Taxable ${formatCurrency(taxable)} · GST ${formatCurrency(gst)} · Credit ${formatCurrency(maxOf(total - actualPaid, 0.0))}", style = MaterialTheme.typography.bodySmall)
        (state.error ?: validation)?.let {
            // A state error takes precedence over the validation message and alone uses the error
            // colour; validation text is shown muted.
            Text(it, color = if (state.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Reads each MutableState's value when called, not when composed, so a click saves the
        // latest inputs.
        fun submit() {
            val savedBill = if (editing && existingBill != null) {
                onSaveEdit(
                    editableBillRequest(
                        editing = existingBill,
                        paymentMode = paymentState.value,
                        actualPaid = actualPaid,
                        billItems = cart.map { row -> row.toBillItemModel() },
                        billDate = dateState.value,
                        originalBillDate = originalDate,
                    )
                )
                // A correction opens its bill here; a new bill yields null and is opened by the
                // view model's save.
                existingBill
            } else {
                // With no customer selected this returns early, so nothing is saved and paid is not
                // reset. A new bill opens once the view model has saved it.
                viewModel.saveBill(customerState.value ?: return, cart, billType, paymentState.value, photoState.value, notesState.value, invoiceState.value, dateState.value, actualPaid, onBillOpen)
                null
            }
            // Runs after both the correction and new-bill paths, but not when the new-bill path
            // returned early for lack of a customer.
            paidState.value = "0"
            if (savedBill != null) onBillOpen(savedBill.id)
        }
        // Keyed on the state holders rather than their values, so the cached reference changes
        // only when a holder, callback or plain argument such as actualPaid or the cart list is
        // replaced.
        val save = remember(customerState, isReturn, editing, paymentState, actualPaid, cart, dateState, originalDate, existingBill, photoState, notesState, invoiceState, billType, onSaveEdit, viewModel, paidState, onBillOpen) {
            ::submit
        }
        // Saving is blocked while a save is in flight, while validation reports a message, or when
        // canSave is false.
        Button(onClick = save, enabled = canSave && validation == null && !state.isSaving, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.isSaving) "Saving" else if (editing) "Save correction" else title)
        }
    }
}
