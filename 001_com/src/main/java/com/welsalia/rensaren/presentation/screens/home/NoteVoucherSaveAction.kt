/*
 * Connects the form's button to the save logic. NoteVoucherSaveAction holds the form's state
 * holders, and invoking it passes them on to saveNote. saveNote checks the customer id and amount,
 * sends a LedgerEntryRequest through the view model, and supplies a callback that clears the form
 * fields.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

/**
 * Implementing () -> Unit lets an instance be passed directly as an onClick lambda.
 */
internal class NoteVoucherSaveAction(
    private val viewModel: BusinessViewModel,
    private val entryType: String,
    private val selectedCustomerIdState: MutableState<String>,
    private val amountState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val selectedDateState: MutableState<String>,
    private val navigator: Navigator,
    private val screen: HomeScreen,
    private val customerSearchState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        saveNote(
            viewModel,
            entryType,
            selectedCustomerIdState,
            amountState,
            noteState,
            selectedDateState,
            navigator,
            screen,
            customerSearchState,
        )
    }
}

/**
 * Records the note as a ledger entry of [entryType] on the chosen customer. A blank customer or an
 * amount that is not above zero saves nothing; once saved, the form empties (the date stays).
 */
internal fun saveNote(
    viewModel: BusinessViewModel,
    entryType: String,
    selectedCustomerIdState: MutableState<String>,
    amountState: MutableState<String>,
    noteState: MutableState<String>,
    selectedDateState: MutableState<String>,
    navigator: Navigator,
    screen: HomeScreen,
    customerSearchState: MutableState<String>,
) {
    // A blank or whitespace-only id, such as "  ", ends the call before anything is sent.
    val customerId = selectedCustomerIdState.value.takeIf { it.isNotBlank() } ?: return
    // The value is parsed, then filtered. For example, "12.5" gives 12.5 and continues, while
    // "abc" (null), "0" and "-3" each return early.
    val amount = amountState.value.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return
    // Blank note and date text are sent as null, not as empty strings. The trailing lambda is the
    // callback handed to createLedgerEntry, and when it runs is up to the view model.
    viewModel.createLedgerEntry(
        customerId,
        LedgerEntryRequest(
            type = entryType,
            amount = amount,
            note = noteState.value.ifBlank { null },
            date = selectedDateState.value.ifBlank { null },
        ),
    ) {
        selectedCustomerIdState.value = ""
        customerSearchState.value = ""
        amountState.value = ""
        noteState.value = ""
    }
}
