/*
 * Draws one customer-group row in a lazy list as a checkbox row showing the group's label and
 * count. A toggle never edits the selection in place: it builds a copy with the group's value
 * added or removed and passes that copy to onChange, together with the ungrouped flag. The mobile
 * design adds padding and a shaped background that highlights selected groups.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.remote.CustomerGroup
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

private class ReportGroupPickerItemContent(
    private val items: List<CustomerGroup>,
    private val selected: List<String>,
    private val onChange: (List<String>, Boolean) -> Unit,
    private val ungrouped: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items, or the list lookup throws.
            val group = items[index]
            // The toggle lambda is remembered with onChange, selected, group and ungrouped as
            // keys, so it is rebuilt only when one of them changes. For example, checking group
            // "b" while selected is [a] sends [a, b].
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (LocalMobileDesign.current) {
                            Modifier
                                .padding(vertical = 4.dp)
                                .background(
                                    color = if (group.value in selected)
                                        MaterialTheme.colorScheme.primaryContainer
                                    else
                                        MaterialTheme.colorScheme.surface,
                                    shape = MobileDesign.controlShape
                                )
                        } else {
                            // Without the mobile design there is no padding or background, so only
                            // the checkbox shows whether a row is selected.
                            Modifier
                        }
                    )
                    .toggleable(
                        value = group.value in selected,
                        // At most 100 groups can be selected; selected ones stay toggleable
                        enabled = group.value in selected || selected.size < 100,
                        role = Role.Checkbox,
                        onValueChange = remember(onChange, selected, group, ungrouped) {
                            { checked: Boolean ->
                                onChange(
                                    if (checked) selected + group.value else selected - group.value,
                                    ungrouped
                                )
                            }
                        }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onCheckedChange is null, so only the row's toggleable handles taps. The enabled
                // rule matches the row's, so once 100 groups are selected, unselected rows both
                // look and act disabled.
                Checkbox(
                    checked = group.value in selected,
                    onCheckedChange = null,
                    enabled = group.value in selected || selected.size < 100
                )
                // The 1f weight lets the label fill the spare width, which pushes the count to the
                // row's end.
                Text(group.label, modifier = Modifier.weight(1f))
                Text(
                    group.count.toString(),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
