/*
 * Renders the payment part of the bill editor inside a lazy list item, reading and writing the
 * payment method and paid amount through MutableStates held by the caller. A new return shows only
 * a refund note. Otherwise the method choices appear, and a paid-amount field is added for mixed
 * payments, or for any non-credit method while editing. All inputs are disabled while saving.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.DukanTextField

/**
 * The total is the bill total, and it is the upper bound for the paid amount.
 */
internal class BillingPaymentSection(
    private val isReturn: Boolean,
    private val editing: Boolean,
    private val state: BusinessUiState,
    private val paymentState: MutableState<String>,
    private val paidState: MutableState<String>,
    private val total: Double
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Payment method", style = MaterialTheme.typography.titleMedium)
            if (isReturn && !editing) {
                AppSurfaceCard { Text("Returns are settled as cash refund. Payment method can be changed after saving.") }
            } else {
                // Assigning to this delegated var writes straight into paymentState, so the caller
                // sees the new method.
                var paymentMethod by paymentState
                MobileBillPaymentChoices(paymentMethod, !state.isSaving, remember(paymentState) { { value: String -> paymentMethod = value } })
                // With editing set, "cash" shows the field, but a new bill with "cash" hides it.
                // "credit" never shows it, while "mixed" always does.
                if (paymentMethod == "mixed" || (editing && paymentMethod != "credit")) {
                    var paidAmount by paidState
                    val parsedPaidAmount = paidAmount.toDoubleOrNull()
                    // A paid amount is valid only if it parses to a finite value between zero and the bill total.
                    val paidValid = parsedPaidAmount?.let { it.isFinite() && it >= 0.0 && it <= total } ?: false
                    // Text that decimalInput rejects is dropped, so the field keeps its old value.
                    // A blank field is never flagged. With a total of 500, "600" shows the error
                    // and "250" passes.
                    DukanTextField(paidAmount, remember(paidState) { { value: String -> if (decimalInput(value)) { paidAmount = value } } }, "Paid amount", enabled = !state.isSaving, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), isError = paidAmount.isNotBlank() && !paidValid, errorMessage = if (paidAmount.isNotBlank() && !paidValid) "Use an amount between zero and the bill total." else null, singleLine = true, prefix = "₹")
                }
            }
        }
    }
}
