/*
 * Renders the bottom action area of the note or voucher form: a divider above a full-width primary
 * button, capped at 640 dp wide. The button's click handler is a remembered NoteVoucherSaveAction
 * built from the caller's form state holders, so a click runs saveNote against those holders. This
 * function decides whether the button is enabled, from a permission, the chosen customer and the
 * amount's validity, and shows its spinner from the UI state's saving flag.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs

@Composable
internal fun NoteVoucherActionContent(
    actionPrefs: SharedPrefs,
    selectedCustomer: CustomerModel?,
    validAmount: Boolean,
    state: BusinessUiState,
    actionText: String,
    selectedCustomerIdState: MutableState<String>,
    viewModel: BusinessViewModel,
    entryType: String,
    amountState: MutableState<String>,
    noteState: MutableState<String>,
    selectedDateState: MutableState<String>,
    customerSearchState: MutableState<String>,
    navigator: Navigator,
    screen: HomeScreen,
) {
    val amountInUse = validAmount
    Column(
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The save action is kept across recompositions until one of its inputs changes.
        val onSave = remember(
            selectedCustomerIdState,
            viewModel,
            entryType,
            amountState,
            noteState,
            selectedDateState,
            customerSearchState,
            navigator,
            screen,
        ) {
            // The action holds the MutableState holders rather than their values, so one instance
            // reads whatever the user has typed at click time. Only swapping a holder, the view
            // model, entry type, navigator or screen builds a new instance.
            NoteVoucherSaveAction(viewModel, entryType, selectedCustomerIdState, amountState, noteState, selectedDateState, navigator, screen, customerSearchState)
        }
        // All three conditions must hold: the actor can create entries, a customer object is
        // chosen, and the caller judged the amount valid. saveNote still re-checks the id and
        // amount on its own.
        PrimaryButton(
            text = actionText,
            onClick = onSave,
            enabled = actionPrefs.can("entries.create") && selectedCustomer != null && amountInUse,
            isLoading = state.isSaving,
            modifier = Modifier.fillMaxWidth().padding(20.dp),
        )
    }
}
