/*
 * Draws a credit or debit note form in one of two layouts, picked by LocalMobileDesign. The draft
 * (customer id, search text, amount, note, date and picker visibility) lives in MutableStates
 * created here and handed to the helper composables, which read and write them directly. The
 * customer choices are state.customers filtered by the trimmed search text and cut to ten. The
 * last save's outcome is read back from BusinessUiState. On mobile the save action sits below the
 * scrolling list instead of inside it.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.sanitizeDecimalInput
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.statementToday
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/**
 * A credit or debit note: customer, amount, note and date, saved as a ledger entry of [entryType].
 * The desktop form is NoteVoucherCardItem (its own save button); the mobile one puts the customer
 * search on top and NoteVoucherActionContent at the bottom.
 */
@Composable
internal fun HomeScreen.NoteVoucherContent(
    state: BusinessUiState,
    businessViewModel: BusinessViewModel,
    entryType: String,
    title: String,
    subtitle: String,
    submitText: String,
) {
    val prefs: SharedPrefs = koinInject()
    val navigator = LocalNavigator.currentOrThrow
    val mobile = LocalMobileDesign.current
    // Keyed on entryType, so switching between note kinds starts an empty draft, while
    // recompositions for the same kind keep it; being plain remember, the draft does not outlive
    // the composition.
    val selectedCustomerId = remember(entryType) { mutableStateOf("") }
    val customerSearch = remember(entryType) { mutableStateOf("") }
    val amount = remember(entryType) { mutableStateOf("") }
    val note = remember(entryType) { mutableStateOf("") }
    // The date defaults to statementToday() when the draft is first created for this entryType.
    val selectedDate = remember(entryType) { mutableStateOf(statementToday()) }
    val isDatePickerVisible = remember(entryType) { mutableStateOf(false) }
    // Null while the id is "" or once the chosen customer is no longer in state.customers, which
    // brings the mobile customer list back.
    val selectedCustomer = state.customers.firstOrNull { it.id == selectedCustomerId.value }
    val query = customerSearch.value.trim()
    // Name, mobile number and group are each matched ignoring case, and null fields are skipped;
    // take(10) runs after the filter, so a query like "9" matching 25 customers shows the first
    // ten in state.customers order.
    val filteredCustomers = state.customers.filter { c ->
        query.isEmpty() || listOfNotNull(c.name, c.mobileNo, c.group).any { it.contains(query, ignoreCase = true) }
    }.take(10)
    // Kept in a local because inside the LazyColumn item lambdas `this` is the item scope, not the
    // HomeScreen.
    val screen = this

    // Desktop layout; the early return keeps the mobile Column from also being drawn.
    if (!mobile) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // The card item is built and then invoked with the LazyItemScope.
                NoteVoucherCardItem(
                    title, subtitle, selectedCustomer, selectedCustomerId, customerSearch, filteredCustomers, amount,
                    screen, note, isDatePickerVisible, prefs, state, submitText, businessViewModel, entryType,
                    selectedDate, navigator,
                )(this)
            }
            item { NoteVoucherOutcome(state) }
            item { NoteVoucherDateField(screen, isDatePickerVisible, selectedDate)(this) }
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { AppSectionHeader(title = title, subtitle = subtitle) }
            item { NoteVoucherItemContent(state, selectedCustomerId, customerSearch, selectedCustomer)(this) }
            // Once a customer is chosen the candidate rows disappear and only the chosen customer
            // is shown.
            if (selectedCustomer == null) {
                // Rows are keyed by customer id, so ids must be unique within the filtered list.
                items(filteredCustomers, key = { it.id }) { customer ->
                    AppListRow(
                        title = customer.name,
                        subtitle = listOfNotNull(customer.mobileNo, customer.state).joinToString(" · "),
                        leadingIcon = Icons.Default.Groups,
                        onClick = NoteVoucherCustomerSelect(customer, selectedCustomerId, customerSearch),
                    )
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Every keystroke goes through sanitizeDecimalInput, and the stored text is
                    // whatever it returns.
                    DukanTextField(amount.value, { amount.value = sanitizeDecimalInput(it) }, "Amount", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    DukanTextField(note.value, { note.value = it }, "Note", singleLine = false, minLines = 3)
                    DateDisplayField(label = "Date", value = selectedDate.value, onClick = { isDatePickerVisible.value = true }, modifier = Modifier.fillMaxWidth())
                    NoteVoucherOutcome(state)
                }
            }
            item { NoteVoucherDateField(screen, isDatePickerVisible, selectedDate)(this) }
        }
        // The amount check turns "" or unparsable text into 0.0, so it counts as not valid; e.g.
        // "0" and "abc" give false, "12.5" gives true. Outside the LazyColumn, whose weight(1f)
        // takes the remaining height, this stays at the bottom.
        NoteVoucherActionContent(
            prefs, selectedCustomer, (amount.value.toDoubleOrNull() ?: 0.0) > 0.0, state, submitText, selectedCustomerId,
            businessViewModel, entryType, amount, note, selectedDate, customerSearch, navigator, screen,
        )
    }
}

/** The last save's outcome: the error, or the success message. */
@Composable
private fun NoteVoucherOutcome(state: BusinessUiState) {
    // An error takes precedence over a success message; with both null nothing is drawn.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        ?: state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
}
