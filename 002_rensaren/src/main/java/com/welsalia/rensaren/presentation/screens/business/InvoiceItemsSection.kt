/*
 * Renders the items part of an invoice: a section header whose subtitle gives the total quantity,
 * then a table with one row per bill line. The header and the table both read bill.items, so the
 * count and the rows come from the same list. InvoiceItemsSection has no container of its own and
 * places its header, spacer and table in the caller's layout. InvoiceItemsTable can also be used
 * on its own.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import com.welsalia.rensaren.presentation.util.formatCurrency
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader

@Composable
internal fun InvoiceItemsSection(
    bill: BillModel,
) {
        AppSectionHeader(
            title = "Invoice Items",
            subtitle = "${bill.items.sumOf { it.quantity }} total units",
        )
        Spacer(modifier = Modifier.height(12.dp))
        InvoiceItemsTable(bill = bill)
}

/** The bill's lines as a table: item, quantity and line total. */
@Composable
internal fun InvoiceItemsTable(bill: BillModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // The weights 3:1:2 give the item column half the width, quantity a sixth and total a
            // third; the data rows use the same weights so that the columns line up.
            Text("Item", Modifier.weight(3f), style = MaterialTheme.typography.labelLarge)
            Text("Qty", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.End)
            Text("Total", Modifier.weight(2f), style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.End)
        }
        HorizontalDivider()
        // With no items, only the header row and the divider are shown.
        bill.items.forEach { line ->
            Row(Modifier.fillMaxWidth()) {
                Text(line.name, Modifier.weight(3f), style = MaterialTheme.typography.bodyMedium)
                // The quantity is printed with its unit, for example "3 kg".
                Text("${line.quantity} ${line.unit}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
                // Shows the stored lineTotal as it is; it is not recomputed from the quantity.
                Text(formatCurrency(line.lineTotal), Modifier.weight(2f), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
            }
        }
    }
}
