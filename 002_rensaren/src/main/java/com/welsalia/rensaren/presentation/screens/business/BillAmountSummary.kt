/*
 * Renders a bill's amount summary in a Column: a section header, label/value rows for subtotal,
 * GST, paid and credit amounts formatted as currency, then the bill's amount details on a
 * primary-container surface. The ColumnScope context parameter means Content can only be called
 * inside a Column.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.util.formatCurrency

class BillAmountSummary(private val bill: com.welsalia.rensaren.data.model.BillModel) {

    context(_: androidx.compose.foundation.layout.ColumnScope)
    @Composable
    fun Content() {
    AppSectionHeader(title = "Amount Summary")
    Spacer(Modifier.height(12.dp))
    InvoiceSummaryRow("Taxable Subtotal", formatCurrency(bill.subtotal))
    InvoiceSummaryRow("GST Total", formatCurrency(bill.gstTotal))
    InvoiceSummaryRow("Paid", formatCurrency(bill.paidAmount))
    // The credit row's label depends on billType: "sale_return" shows Refund / Credit,
    // "purchase_return" shows Receivable, and any other value falls back to Credit. The amount
    // shown is creditAmount in every case.
    InvoiceSummaryRow(
        when (bill.billType) {
            "sale_return" -> "Refund / Credit"
            "purchase_return" -> "Receivable"
            else -> "Credit"
        },
        formatCurrency(bill.creditAmount)
    )
    Spacer(Modifier.height(8.dp))
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.primaryContainer) {
        BillAmountDetails(bill = bill)
    }
}
}
