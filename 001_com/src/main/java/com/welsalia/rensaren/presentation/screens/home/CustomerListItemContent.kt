/*
 * Draws one customer row by index as a bordered, clickable surface showing the customer's name
 * over their phone and state. The click handler is a NoteVoucherCustomerSelect built from this
 * customer and the shared selection and search states, so a click can write to state the caller
 * also holds. Clicks are disabled while uiState reports saving.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.theme.MobileDesign

class CustomerListItemContent(
    private val customers: List<CustomerModel>,
    private val selectedCustomerIdState: MutableState<String>,
    private val customerSearchState: MutableState<String>,
    private val uiState: BusinessUiState) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie inside customers, or the lookup throws.
        val customer= customers[index]
        // Keyed on the customer and both state objects, so recomposition reuses the same handler
        // until one of them changes.
        val onClick =
            remember(selectedCustomerIdState, customer, customerSearchState) {
                NoteVoucherCustomerSelect(
                    customer,
                    selectedCustomerIdState,
                    customerSearchState
                )
            }
        Surface(
            onClick = onClick,
            enabled = !uiState.isSaving,
            shape = MobileDesign.controlShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            CustomerCardContent(customer)
        }
    }
}

/** The customer's name over phone and state, as in the note voucher customer list. */
@Composable
private fun CustomerCardContent(customer: CustomerModel) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(customer.name, style = MaterialTheme.typography.titleSmall)
        // listOfNotNull drops a missing phone or state, so a customer with only a phone shows just
        // the number and no separator.
        Text(listOfNotNull(customer.mobileNo, customer.state).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
}
