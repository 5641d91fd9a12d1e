/*
 * Shows one ledger entry's movement as three end-aligned texts: the preformatted amount in bold, a
 * direction label taken from the entry's balance delta, and an action label in the primary color.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel

internal class MobileStatementEntryMovement(
    private val amount: String,
    private val entry: CustomerLedgerEntryModel,
    private val action: String
) {
    /**
     * The three Text calls have no wrapping layout, so the layout the caller invokes this from
     * decides how they are placed.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = amount,
            style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
        Text(
            text = when {
                // Only the sign of balanceDelta matters: 12 gives "Debit", -12 gives "Credit", and
                // 0 gives "No balance change".
                entry.balanceDelta > 0 -> "Debit"
                entry.balanceDelta < 0 -> "Credit"
                else -> "No balance change"
            },
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
        )
        Text(
            text = action,
            style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
            color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(vertical = 12.dp),
            textAlign = TextAlign.End,
        )
    }
}
