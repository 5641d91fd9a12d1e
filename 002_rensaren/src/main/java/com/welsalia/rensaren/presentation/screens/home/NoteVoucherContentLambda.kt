/*
 * Draws a form for recording a ledger entry against one customer: a customer search with a
 * tap-to-pick match list, an amount field, a multi-line note, a date field and a submit button.
 * Its inputs live in MutableState objects supplied by the caller, which it reads and writes
 * through delegated properties, so edits here update the caller's state. Picking a customer stores
 * its id and clears the search text, while typing in the search field clears the id again and
 * brings the list back. Submitting hands a LedgerEntryRequest to the view model, whose success
 * callback resets the id, search, amount and note.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

internal class NoteVoucherContentLambda(
    private val title: String,
    private val subtitle: String,
    private val selectedCustomer: CustomerModel?,
    private val selectedCustomerIdState: MutableState<String>,
    private val customerSearchState: MutableState<String>,
    private val filteredCustomers: List<CustomerModel>,
    private val amountState: MutableState<String>,
    private val screen: HomeScreen,
    private val noteState: MutableState<String>,
    private val isDatePickerVisibleState: MutableState<Boolean>,
    private val state: BusinessUiState,
    private val actionText: String,
    private val viewModel: BusinessViewModel,
    private val entryType: String,
    private val selectedDateState: MutableState<String>
) {
    /**
     * Delegating to the passed-in MutableState means reads here track that state for
     * recomposition, and writes change the caller's value rather than a local copy.
     */
    private var selectedCustomerId: String by selectedCustomerIdState
    private var customerSearch: String by customerSearchState
    private var amount: String by amountState
    private var note: String by noteState
    private var isDatePickerVisible: Boolean by isDatePickerVisibleState
    /**
     * Read-only here: this class only opens the picker by setting isDatePickerVisible, so the
     * chosen date arrives through whatever writes selectedDateState.
     */
    private val selectedDate: String by selectedDateState

    // Content of the voucher card, drawn inside its column
    @Composable
    operator fun ColumnScope.invoke() {
        AppSectionHeader(
            title = title,
            subtitle = subtitle
        )
        Spacer(Modifier.height(14.dp))
        // With a customer shown, the text is the name plus phone, or "No phone" when mobileNo is
        // null. Typing then edits that display string, stores it as the search text and drops the
        // selected id.
        DukanTextField(
            value = if (selectedCustomer != null) {
                "${selectedCustomer.name} (${selectedCustomer.mobileNo ?: "No phone"})"
            } else {
                customerSearch
            },
            onValueChange = {
                selectedCustomerId = ""
                customerSearch = it
            },
            label = "Search customer",
            leadingIcon = Icons.Default.Search
        )
        // The match list shows only while no id is chosen, and a whitespace-only id also counts as
        // none.
        if (selectedCustomerId.isBlank()) {
            Spacer(Modifier.height(8.dp))
            // Each subtitle joins just the non-null phone and state, so a customer with neither
            // gets an empty subtitle. Tapping a row stores its id and empties the search, which
            // hides the list.
            filteredCustomers.forEach { customer ->
                AppListRow(
                    title = customer.name,
                    subtitle = listOfNotNull(customer.mobileNo, customer.state).joinToString(" · "),
                    leadingIcon = Icons.Default.Groups,
                    onClick = {
                        selectedCustomerId = customer.id
                        customerSearch = ""
                    }
                )
                Spacer(Modifier.height(6.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        // Each keystroke goes through screen.sanitizeDecimalInput before being stored, so the
        // field shows the sanitized text rather than the raw input.
        DukanTextField(
            value = amount,
            onValueChange = { amount = screen.sanitizeDecimalInput(it) },
            label = "Amount",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = note,
            onValueChange = { note = it },
            label = "Note",
            singleLine = false,
            minLines = 4
        )
        Spacer(Modifier.height(12.dp))
        screen.DateDisplayField(
            label = "Date",
            value = selectedDate,
            onClick = { isDatePickerVisible = true },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // An amount of "0", "" or "abc" parses to 0.0 and keeps the button disabled, while "12.5"
        // with a chosen id enables it. The request reuses that parse, sends a blank note as null,
        // and keeps the date after success because onSuccess never clears it. state.isSaving
        // drives the loading look.
        PrimaryButton(
            text = actionText,
            isLoading = state.isSaving,
            enabled = selectedCustomerId.isNotBlank() && (amount.toDoubleOrNull() ?: 0.0) > 0.0,
            onClick = {
                viewModel.createLedgerEntry(
                    customerId = selectedCustomerId,
                    request = LedgerEntryRequest(
                        type = entryType,
                        amount = amount.toDoubleOrNull() ?: 0.0,
                        note = note.ifBlank { null },
                        date = selectedDate
                    ),
                    onSuccess = {
                        selectedCustomerId = ""
                        customerSearch = ""
                        amount = ""
                        note = ""
                    }
                )
            }
        )
    }

}
