/*
 * Renders a picker sheet for choosing customers or suppliers for a report. Its state lives in
 * MutableState holders and callbacks passed in by the caller. The single invoke reads those
 * holders and writes only the search query, page and retry counter; selection changes go out
 * through onChange alone. The list stacks four sections in order: selected parties hidden by the
 * group filter, selected ids found nowhere, the loaded rows, and a trailing status row that takes
 * the loading, error, paging and item state.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign

/**
 * Holds no state of its own, so every value that must survive recomposition has to be kept by the
 * caller in the passed holders.
 */
internal class ReportCustomerPickerContent(
    private val selected: List<String>,
    private val groups: List<String>,
    private val ungrouped: Boolean,
    private val onChange: (List<String>) -> Unit,
    private val selectionError: MutableState<String?>,
    private val retry: MutableState<Int>,
    private val query: MutableState<String>,
    private val page: MutableState<Int>,
    private val selectedRecords: MutableState<List<CustomerModel>>,
    private val checkingSelection: MutableState<Boolean>,
    private val items: MutableState<List<CustomerModel>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val more: MutableState<Boolean>,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(.85f).imePadding().padding(16.dp)
        ) {
            Text("Customers / suppliers · ${selected.size} selected", style = MaterialTheme.typography.titleMedium)
            if (LocalMobileDesign.current) Text("Choose one or more parties for your report (up to 100).", Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (groups.isNotEmpty() || ungrouped) Text("Showing selected groups only. Customer and group filters both apply.", style = MaterialTheme.typography.bodySmall)
            selectionError.value?.let {
                Text("Cannot check previous selections: $it", color = MaterialTheme.colorScheme.error)
                // Retry only increments the shared counter; any reload is left to code that reads
                // that value.
                TextButton({ retry.value++ }) { Text("Retry") }
            }
            // Editing the query resets page to 1, so results for a new search start again from the
            // first page.
            DukanTextField(query.value, { query.value = it; page.value = 1 }, label = "Search name, phone or GSTIN", modifier = Modifier.fillMaxWidth(), singleLine = true)
            // weight(1f) gives the list only the space left over, which keeps the buttons below it
            // on screen.
            LazyColumn(Modifier.weight(1f)) {
                // Selected parties whose group is left out by the active group filter
                val excluded = selectedRecords.value.filter { it.id in selected && (groups.isNotEmpty() || ungrouped) && it.group.orEmpty().trim().lowercase() !in groups && (!ungrouped || !it.group.orEmpty().trim().lowercase().isBlank()) }
                items(excluded.size, key = { "excluded-${excluded[it].id}" }) { excludedCustomerRow(excluded[it], selected, onChange) }
                // Stays empty while the selection check runs or after it fails, so ids are not
                // shown as unavailable before their records could arrive.
                val unavailable = if (!checkingSelection.value && selectionError.value == null) selected.filter { id -> selectedRecords.value.none { it.id == id } && items.value.none { it.id == id } } else emptyList()
                // The prefixes keep these keys apart from the plain ids used by loaded rows, since
                // keys in one lazy list must be unique.
                items(unavailable.size, key = { "unavailable-${unavailable[it]}" }) { unavailableRow(unavailable[it], selected, onChange) }
                val rows = items.value
                items(rows.size, key = { rows[it].id }) { ReportCustomerPickerItem(rows, selected, onChange, selectedRecords)(this, it) }
                item { ReportCustomerPickerStatus(loading, error, retry, more, page, items)(this) }
            }
            // Both layouts offer the same two actions, and clearing sends an empty list through
            // onChange.
            if (LocalMobileDesign.current) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton("Done", onDismiss)
                SecondaryButton("Clear selection", { onChange(emptyList()) })
            } else Row {
                TextButton({ onChange(emptyList()) }) { Text("Clear") }
                TextButton(onDismiss) { Text("Done") }
            }
        }
    }
}
