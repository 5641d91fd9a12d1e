/*
 * Renders one day-book entry as a Compose row with a leading icon, a column of text taken from the
 * entry, and an optional trailing chevron. The instance holds its inputs and draws them only when
 * invoked from inside a composable.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.presentation.util.formatCurrency

import java.util.Locale

/**
 * labelFor turns the entry's raw type string into the row title. navigable only decides whether
 * the chevron is drawn and adds no click handling.
 */
internal class DayBookEntryRow(
    private val navigable: Boolean,
    private val labelFor: (String) -> String,
    private val entry: DayBookEntryModel,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text column all width left after the fixed-size icons, which
            // keeps the chevron at the far end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(labelFor(entry.type), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Only a null name falls back to the fixed label; a blank name is drawn as it is.
                Text(entry.customerName ?: "Customer", style = MaterialTheme.typography.bodyMedium)
                // The reference line appears whenever billNumber is non-null, even if blank,
                // unlike payment mode and note below.
                entry.billNumber?.let { Text("Ref: $it", style = MaterialTheme.typography.bodySmall) }
                entry.paymentMode?.takeIf { it.isNotBlank() }?.let {
                    // Locale.ROOT keeps the uppercasing independent of the device locale, so
                    // "cash" always becomes "CASH".
                    Text(it.uppercase(Locale.ROOT), style = MaterialTheme.typography.bodySmall)
                }
                entry.note?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    formatCurrency(entry.amount),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (navigable) {
                Icon(Icons.Default.ChevronRight, contentDescription = null)
            }
        }
    }
}
