/*
 * Renders one customer entry of a lazy list from a CustomerLedgerModel, passing taps back through
 * caller-supplied lambdas. The avatar and the text column both invoke the same onProfile callback,
 * so either one opens the profile. Being private and an extension on LazyItemScope, it can only be
 * called from this file inside a lazy list item.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar

// Header row of the customer statement list: avatar, name/profile link and an optional call button.
@Composable
private fun LazyItemScope.MobileCustomerStatementItemContent(
    ledger: CustomerLedgerModel,
    onProfile: () -> Unit,
    onCall: (() -> Unit)?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CustomerAvatar(ledger.customer.name, ledger.customer.photo, onClick = onProfile)
        // weight(1f) gives this column all width left after the avatar and the button, pushing the
        // phone button to the trailing edge. heightIn keeps the tap target at least 48dp tall even
        // when the text is shorter.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClickLabel = "View customer profile",
                    role = Role.Button,
                    onClick = onProfile,
                )
                .heightIn(min = 48.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(ledger.customer.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // This subtitle is fixed text and does not read anything from the ledger.
            Text("Account statement · View profile", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // When onCall is null no button is emitted, and spacedBy adds no trailing gap, since it
        // spaces only children that are present.
        onCall?.let { call ->
            IconButton(onClick = call) { Icon(Icons.Default.Phone, contentDescription = "Call") }
        }
    }
}
