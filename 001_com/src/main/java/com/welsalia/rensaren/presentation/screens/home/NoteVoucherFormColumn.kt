/*
 * Draws a form for recording an entry against a customer: pick a customer, type an amount and a
 * note, choose a date, then submit. All editable values live in MutableState holders owned by the
 * caller, so each edit here writes into shared state and the next recomposition reads it back. The
 * customer field has two modes, chosen by whether selectedCustomerId is blank: search mode lists
 * filteredCustomers, and chosen mode hides the list. The date field only raises
 * isDatePickerVisible, and selectedDate is read here but never written.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.sanitizeDecimalInput
import com.welsalia.rensaren.util.SharedPrefs

/**
 * The form's state holders, data and collaborators. selectedCustomer and selectedCustomerId are
 * separate inputs: the text field displays the former, while list visibility and the submit check
 * use the latter.
 */
internal class NoteVoucherFormColumn(
    private val title: String,
    private val subtitle: String,
    private val selectedCustomer: CustomerModel?,
    private val selectedCustomerId: MutableState<String>,
    private val customerSearch: MutableState<String>,
    private val filteredCustomers: List<CustomerModel>,
    private val amount: MutableState<String>,
    private val screen: HomeScreen,
    private val note: MutableState<String>,
    private val isDatePickerVisible: MutableState<Boolean>,
    private val actionPrefs: SharedPrefs,
    private val uiState: BusinessUiState,
    private val actionText: String,
    private val viewModel: BusinessViewModel,
    private val entryType: String,
    private val selectedDate: MutableState<String>,
    private val navigator: Navigator,
) {
    /**
     * Emits the fields top to bottom in the caller's column layout.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit {
        AppSectionHeader(
            title = title,
            subtitle = subtitle
        )
        Spacer(modifier = Modifier.height(14.dp))
        // Shows the chosen customer, otherwise the current search text
        DukanTextField(
            value = selectedCustomer?.let { customer ->
                "${customer.name} (${customer.mobileNo ?: "No phone"})"
            } ?: customerSearch.value,
            onValueChange = remember(
                key1 = selectedCustomerId,
                key2 = customerSearch,
            ) {
                { query: String ->
                    selectedCustomerId.value = ""
                    // Clearing the id before storing the query leaves chosen mode. The list shows
                    // again, and the field falls back to the typed text, so any edit to a selected
                    // customer's label restarts the search.
                    customerSearch.value = query
                }
            },
            label = "Search customer",
            leadingIcon = Icons.Default.Search
        )
        // The list appears only while no customer id is set, and selecting a row sets one.
        if (selectedCustomerId.value.isBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            // One row per filtered customer. Its subtitle joins whichever of mobile number and
            // state are non-null, so a customer with neither gets an empty subtitle.
            filteredCustomers.forEach { customer ->
                AppListRow(
                    title = customer.name,
                    subtitle = listOfNotNull(
                        customer.mobileNo,
                        customer.state
                    ).joinToString(separator = " · "),
                    leadingIcon = Icons.Default.Groups,
                    onClick = remember(
                        key1 = selectedCustomerId,
                        key2 = customer,
                        customerSearch,
                    ) {
                        {
                            // Storing the id switches to chosen mode, which hides this list on the
                            // next recomposition.
                            selectedCustomerId.value = customer.id
                            // Clearing the search means that if the selection is later cleared,
                            // the field starts from empty text.
                            customerSearch.value = ""
                        }
                    }
                )
                Spacer(modifier = Modifier.height(6.dp))
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Every keystroke passes through sanitizeDecimalInput before it is stored, so amount.value
        // holds only what that function returns.
        DukanTextField(
            value = amount.value,
            onValueChange = remember(
                key1 = amount,
                key2 = screen,
            ) {
                { query: String ->
                    amount.value = sanitizeDecimalInput(query)
                }
            },
            label = "Amount",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Free-text note, stored as typed with no filtering.
        DukanTextField(
            value = note.value,
            onValueChange = remember(
                key1 = note,
            ) {
                { query: String ->
                    note.value = query
                }
            },
            label = "Note",
            minLines = 4
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Displays selectedDate. Tapping it only sets the visibility flag.
        screen.DateDisplayField(
            label = "Date",
            value = selectedDate.value,
            onClick = remember(
                key1 = isDatePickerVisible,
            ) {
                {
                    isDatePickerVisible.value = true
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The click action is remembered against the state holder objects, not their values. It is
        // therefore rebuilt only when a holder or collaborator is swapped, and it reaches current
        // values through the holders. The button is enabled only when the "entries.create"
        // permission passes, a customer id is set, and the amount parses to more than zero. For
        // example, "12.5" qualifies, while "0", "" or "abc" (which parses to null and then 0.0)
        // leave it disabled.
        PrimaryButton(
            text = actionText,
            onClick = remember(
                selectedCustomerId,
                viewModel,
                entryType,
                amount,
                note,
                selectedDate,
                customerSearch,
                navigator,
                screen,
            ) {
                // The constructed NoteVoucherSaveAction object is passed directly as the onClick
                // handler, together with every state holder it reads or may reset.
                NoteVoucherSaveAction(
                    viewModel = viewModel,
                    entryType = entryType,
                    selectedCustomerIdState = selectedCustomerId,
                    amountState = amount,
                    noteState = note,
                    selectedDateState = selectedDate,
                    navigator = navigator,
                    screen = screen,
                    customerSearchState = customerSearch
                )
            },
            isLoading = uiState.isSaving,
            enabled = actionPrefs.can("entries.create") &&
                selectedCustomerId.value.isNotBlank() &&
                (amount.value.toDoubleOrNull() ?: 0.0) > 0.0
        )
    }
}
