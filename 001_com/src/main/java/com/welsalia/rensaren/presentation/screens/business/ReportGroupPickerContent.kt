/*
 * Draws a sheet for choosing which customer groups a report is filtered by, plus an "ungrouped"
 * option. The caller owns the selection and the ungrouped flag, which come in as plain values;
 * every change goes back through onChange as a whole new list and flag. The search text, loaded
 * groups, loading and error flags and a retry counter are MutableState holders shared with the
 * caller. Bumping retry is the only reload request made here. Each group row is drawn by
 * ReportGroupOption, which adds or removes one value.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.remote.CustomerGroup
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign

/**
 * The selected list holds group values, not labels; a group with a blank value stands for
 * customers with no group and appears only in the Ungrouped row.
 */
@Composable
internal fun ReportGroupPickerContent(
    selected: List<String>,
    ungrouped: Boolean,
    onChange: (List<String>, Boolean) -> Unit,
    query: MutableState<String>,
    groups: MutableState<List<CustomerGroup>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    retry: MutableState<Int>,
    onDismiss: () -> Unit,
) {
    // Height is capped at 80% of the space given, and imePadding keeps the list and Done button
    // above the keyboard while searching.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.8f)
            .imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Customer groups", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (LocalMobileDesign.current) ShopObjectArtwork(ShopObjectVariant.Stock, Modifier.size(56.dp))
        }
        Text(
            "Choose multiple groups. Other report filters still apply.",
            style = MaterialTheme.typography.bodySmall,
        )
        DukanTextField(query.value, { query.value = it }, "Search groups", Modifier.fillMaxWidth(), singleLine = true)
        // Clears both the group list and the ungrouped flag in a single onChange call.
        TextButton({ onChange(emptyList(), false) }) { Text("Clear all") }
        // The whole row is the click target; the Checkbox gets a null onCheckedChange so taps are
        // not handled twice, and the selected list is passed back unchanged.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(ungrouped, role = Role.Checkbox) { onChange(selected, it) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = ungrouped, onCheckedChange = null)
            // The count comes from the first loaded group with a blank value, and shows 0 when
            // none is loaded yet.
            Text("Ungrouped · ${groups.value.firstOrNull { it.value.isBlank() }?.count ?: 0}")
        }
        if (loading.value) InlineLoadingIndicator(Modifier.fillMaxWidth())
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Only increments the shared counter; the caller is expected to react to it and
            // reload.
            TextButton({ retry.value++ }) { Text("Retry groups") }
        }
        // Blank-valued groups are left out of the list because the Ungrouped row already covers
        // them.
        val named = groups.value.filter { it.value.isNotBlank() }
        // Selected groups missing from the loaded list are still offered so they can be unchecked
        val unavailable = selected.filter { value -> groups.value.none { it.value == value } }
            .map { CustomerGroup(it, it, 0) }
        // Search matches labels, ignoring case; an empty query keeps every row. A missing value
        // "vip" becomes a row labelled "vip" with 0 customers.
        val visible = (named + unavailable)
            .filter { it.label.contains(query.value, ignoreCase = true) }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by group value, so they keep their identity as the filter narrows.
            items(visible, { it.value }) { group -> ReportGroupOption(group, selected, onChange, ungrouped) }
            // The empty message waits until loading ends, so it does not flash during a fetch.
            if (!loading.value && visible.isEmpty()) item {
                Text("No matching groups.", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (LocalMobileDesign.current) PrimaryButton("Done", onDismiss)
        else TextButton(onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Done") }
    }
}

@Composable
private fun ReportGroupOption(
    group: CustomerGroup,
    selected: List<String>,
    onChange: (List<String>, Boolean) -> Unit,
    ungrouped: Boolean,
) {
    // Membership is checked by value, so a renamed label still matches.
    val checked = group.value in selected
    // Descendants are merged so the row is announced as one checkbox, using the text built by
    // label.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { stateDescription = label(group, checked) }
            .selectable(checked, role = Role.Checkbox) {
                // Toggles one value: with selected [a, b], tapping b sends [a]; tapping c sends
                // [a, b, c]. The ungrouped flag is passed through untouched.
                onChange(if (checked) selected - group.value else selected + group.value, ungrouped)
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(group.label)
            // For a checked row the customer count is replaced by "Current report selection",
            // which also hides the 0 count of unavailable groups.
            Text(
                if (group.value in selected) "Current report selection" else "${group.count} customers",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Builds the spoken state, for example "Wholesale, 12 customers, selected".
 */
private fun label(group: CustomerGroup, checked: Boolean) =
    "${group.label}, ${group.count} customers, ${if (checked) "selected" else "not selected"}"
