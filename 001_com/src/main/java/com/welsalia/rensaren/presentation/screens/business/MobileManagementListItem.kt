/*
 * Draws one entry of a lazily built customer list, taking the customer at the given index from the
 * list passed in at construction. Each entry is a row with an avatar, a clickable block of text
 * and an optional edit button, followed by a divider. Permissions are read from SharedPrefs while
 * composing: they decide what a tap on the text does and whether the edit button appears. All
 * actions go to the callbacks supplied by the caller.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.util.SharedPrefs

/*
Composable Function Group Shape:
| Section | Main Function | Important Dependencies |
| invoke | invoke | items, onCustomerProfile, prefs, onCustomerOpen, onCustomerEdit |
*/

// Receives data and callbacks from a parent Composable to configure behavior or content.
// Renders UI by composing child Compose components in a Column context.
// Connects UI elements to callbacks that open a customer, show a customer's profile or edit a customer.
internal class MobileManagementListItem(
    private val items: List<CustomerModel>,
    private val onCustomerProfile: (CustomerModel) -> Unit,
    private val prefs: SharedPrefs,
    private val onCustomerOpen: (CustomerModel) -> Unit,
    private val onCustomerEdit: (CustomerModel) -> Unit,
) {
    /**
     * The operator form lets an instance be called like a function with a scope and an index.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items; for example, index 3 on a three-customer list throws
        // IndexOutOfBoundsException.
        val customer = items[index]
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The avatar always opens the profile, whatever the ledger permission is, unlike
                // the text block beside it.
                CustomerAvatar(
                    customer.name,
                    customer.photo,
                    48.dp,
                    onClick = { onCustomerProfile(customer) }
                )
                // weight(1f) gives this block all the width left after the 48dp avatar, the
                // optional button and the 12dp gaps. The clickable modifier comes before heightIn
                // and padding, so the whole area of at least 64dp responds to taps. onClickLabel
                // checks the same canViewLedger condition as onClick, so the spoken action matches
                // what a tap does.
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.weight(1f).clickable(
                        onClickLabel = if (prefs.canViewLedger) "View outstanding for " + customer.name else "View " + customer.name + " profile",
                        role = androidx.compose.ui.semantics.Role.Button,
                        onClick = {
                            // With ledger access the row opens the outstanding view, otherwise the profile
                            if (prefs.canViewLedger) onCustomerOpen(customer) else onCustomerProfile(customer)
                        }
                    ).heightIn(min = 64.dp).padding(vertical = 8.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    androidx.compose.material3.Text(
                        text = customer.name,
                        style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                    )
                    // A null or blank number such as "  " drops this line, leaving two text lines
                    // instead of three.
                    customer.mobileNo?.takeIf { it.isNotBlank() }?.let {
                        androidx.compose.material3.Text(
                            text = it,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                        )
                    }
                    // A null or blank group falls back to "Ungrouped", so this line is always
                    // shown.
                    androidx.compose.material3.Text(
                        text = customer.group?.takeIf { it.isNotBlank() } ?: "Ungrouped",
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                    )
                }
                // Without this permission the button is left out entirely, and the weighted text
                // block stretches to the row's end.
                if (prefs.can("parties.edit")) {
                    androidx.compose.material3.IconButton(onClick = { onCustomerEdit(customer) }) {
                        // Putting the customer's name in the description lets screen readers tell
                        // each row's edit button apart.
                        androidx.compose.material3.Icon(
                            imageVector = androidx.compose.material.icons.Icons.Default.Edit,
                            contentDescription = "Edit " + customer.name
                        )
                    }
                }
            }
            // Every entry, including the last, ends with this divider.
            androidx.compose.material3.HorizontalDivider(
                color = androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}
