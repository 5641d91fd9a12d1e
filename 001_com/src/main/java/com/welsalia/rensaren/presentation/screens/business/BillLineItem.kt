/*
 * Renders one bill line inside a caller's Column. It shows a numbered title row with an icon, an
 * optional line of company, batch and expiry details, and a quantity, MRP and GST line. Three
 * currency rows follow, ending with an emphasized line total. The line and its position are fixed
 * at construction, and invoke, a ColumnScope extension, emits these children in order.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.BillLineModel
import com.welsalia.rensaren.presentation.util.billExpiryDate
import com.welsalia.rensaren.presentation.util.formatCurrency

internal class BillLineItem(
    private val line: BillLineModel,
    private val index: Int
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Inventory2,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // The index is zero-based, so the line at index 0 reads "1. name". weight(1f) gives
            // the name all row width left after the icon.
            Text(
                text = "${index + 1}. ${line.name}",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
        }
        Spacer(Modifier.height(10.dp))
        // Each of the three fields is dropped when null or blank. A line with only batch "B12"
        // yields just "Batch: B12". A line with none of the three yields an empty list.
        val details = listOfNotNull(
            line.companyName?.takeIf { it.isNotBlank() },
            line.batchNumber?.takeIf { it.isNotBlank() }?.let { "Batch: $it" },
            line.expiryDate?.takeIf { it.isNotBlank() }?.let { "Expiry: ${billExpiryDate(it)}" }
        )
        // With no details at all, the row is skipped rather than drawn as empty text.
        if (details.isNotEmpty()) {
            Text(
                text = details.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Quantity, unit MRP and GST percent are shown as stored, and nothing here multiplies them
        // out.
        Text(
            text = "Qty ${line.quantity} × ${formatCurrency(line.unitMrp)} · GST ${line.gstPercent}%",
            style = MaterialTheme.typography.bodyMedium
        )
        // Taxable, GST and line total are read from the model as already computed, so these rows
        // show whatever the model holds even if it differs from quantity times MRP.
        InvoiceSummaryRow("Taxable", formatCurrency(line.taxableAmount))
        InvoiceSummaryRow("GST", formatCurrency(line.gstAmount))
        InvoiceSummaryRow("Line total", formatCurrency(line.lineTotal), emphasize = true)
    }
}
