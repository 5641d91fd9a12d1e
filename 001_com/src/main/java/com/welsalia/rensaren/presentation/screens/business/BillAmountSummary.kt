/*
 * Renders a bill's amount summary inside a caller's Column: a section header, four currency rows
 * for taxable subtotal, GST, paid and credit, a divider, then the grand total. The bill is fixed
 * at construction. The invoke operator is a ColumnScope extension, so it can only be called where
 * a ColumnScope receiver is in scope, and its children stack in the order written.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.formatCurrency

internal class BillAmountSummary(private val bill: BillModel) {
    @Composable
    operator fun ColumnScope.invoke() {
        AppSectionHeader("Amount summary")
        Spacer(Modifier.height(12.dp))
        InvoiceSummaryRow("Taxable amount", formatCurrency(bill.subtotal))
        InvoiceSummaryRow("GST", formatCurrency(bill.gstTotal))
        InvoiceSummaryRow("Paid", formatCurrency(bill.paidAmount))
        // The credit label depends on billType: "sale_return" reads "Refund / Credit",
        // "purchase_return" reads "Receivable", and any other value, including an unknown one,
        // falls back to "Credit".
        InvoiceSummaryRow(
            when (bill.billType) {
                "sale_return" -> "Refund / Credit"
                "purchase_return" -> "Receivable"
                else -> "Credit"
            },
            formatCurrency(bill.creditAmount)
        )
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
        // The grand total sits on a primaryContainer surface with inner padding so it stands apart
        // from the plain rows above.
        Surface(
            shape = MobileDesign.controlShape,
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            InvoiceSummaryRow(
                "Grand total",
                formatCurrency(bill.total),
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                emphasize = true
            )
        }
    }
}
