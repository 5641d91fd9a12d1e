/*
 * Renders one customer ledger entry as a row, with a tinted icon in a shaped surface beside a
 * column of text lines. StatementEntryContent holds the icon and entry and draws them when invoked
 * as a composable function, and it delegates the icon to StatementEntryIcon. The text comes from
 * the entry's type, bill number, running balance, status and payment mode, and absent or blank
 * parts are dropped.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.statementBalance
import com.welsalia.rensaren.presentation.util.statementType

private class StatementEntryContent(
    private val icon: ImageVector,
    private val entry: CustomerLedgerEntryModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = MobileDesign.controlShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) { StatementEntryIcon(icon = icon) }
            // weight(1f) gives the text column all the width the icon surface leaves in the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The type label and bill number are joined with a space, and a null or blank bill
                // number leaves only the type label.
                Text(
                    text = listOfNotNull(statementType(entry.type), entry.bill?.billNumber?.takeIf { it.isNotBlank() })
                        .joinToString(" "),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The balance line is left out entirely when runningBalance is null.
                entry.runningBalance?.let { balance ->
                    Text(
                        text = "Balance ${statementBalance(balance)}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Blank parts are filtered before joining so no stray separator appears: a status
                // of "Paid" with no payment mode gives "Paid", and with "Cash" it gives "Paid ·
                // Cash".
                val details = listOfNotNull(entry.status, entry.paymentMode).filter { it.isNotBlank() }.joinToString(" · ")
                // When both parts are missing or blank the string is empty, so no third Text is
                // emitted.
                if (details.isNotBlank()) {
                    Text(
                        text = details,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun StatementEntryIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    // Sizing to 42dp before padding 10dp keeps the outer box at 42dp and draws the glyph in the
    // inner 22dp. A null contentDescription marks the icon as decorative.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = modifier.size(42.dp).padding(10.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}
