/*
 * Draws one toggleable customer row of a lazy list, taking the customer at index from items.
 * Selection lives in two places that the toggle keeps in step: the id list, passed in as selected
 * and reported through onChange, and the customer records in selectedRecords, which the row writes
 * directly. The Checkbox only mirrors the row's state.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

/** Row of the report customer picker; at most 100 customers can be selected. */
class ReportCustomerPickerItem(
    private val items: List<CustomerModel>,
    private val selected: List<String>,
    private val onChange: (List<String>) -> Unit,
    private val selectedRecords: MutableState<List<CustomerModel>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws from the list lookup.
        val customer = items[index]
                // The whole row is the toggle, and the state before the tap decides the action. A
                // selected row can always be unticked; an unselected one can be ticked only while
                // fewer than 100 ids are selected. Example: with selected [a], tapping b sends [a,
                // b] to onChange and appends b's record, while tapping a sends [] and drops every
                // record with id a. selectedRecords is then cut to its first 100 entries.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (LocalMobileDesign.current) {
                                // Only in mobile design does the row get a shaped background whose
                                // colour shows selection; otherwise it gets no extra styling.
                                Modifier
                                    .padding(vertical = 4.dp)
                                    .background(
                                        if (customer.id in selected) {
                                            MaterialTheme.colorScheme.primaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.surface
                                        },
                                        MobileDesign.controlShape
                                    )
                            } else {
                                Modifier
                            }
                        )
                        .toggleable(
                            value = customer.id in selected,
                            enabled = customer.id in selected || selected.size < 100,
                            role = Role.Checkbox,
                            onValueChange = {
                                onChange(if (customer.id in selected) selected - customer.id else selected + customer.id)
                                selectedRecords.value = (selectedRecords.value
                                    .filterNot { option -> option.id == customer.id } +
                                    if (customer.id in selected) emptyList() else listOf(customer)).take(100)
                            }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onCheckedChange is null, so taps reach the row's toggleable. Its enabled
                    // rule matches the row's, so both appear disabled together.
                    Checkbox(
                        checked = customer.id in selected,
                        enabled = customer.id in selected || selected.size < 100,
                        onCheckedChange = null
                    )
                    // Takes the width left after the checkbox, with extra vertical padding in
                    // mobile design.
                    Column(
                        Modifier
                            .weight(1f)
                            .then(
                                if (LocalMobileDesign.current) Modifier.padding(vertical = 12.dp)
                                else Modifier
                            )
                    ) {
                        Text(customer.name)
                        // A null mobileNo leaves an empty first part, e.g. " · Retail", and a null
                        // group reads Ungrouped.
                        Text(
                            listOf(customer.mobileNo.orEmpty(), customer.group ?: "Ungrouped").joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
    }
}
