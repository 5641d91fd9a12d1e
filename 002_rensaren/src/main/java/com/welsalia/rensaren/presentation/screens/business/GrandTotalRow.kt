/*
 * Shows the bill's total as the emphasized last summary row, formatted by formatCurrency, with 4dp
 * of vertical padding; it reads only bill.total and nothing else from the bill.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.util.formatCurrency

@Composable
internal fun GrandTotalRow(
    bill: BillModel,
) {
        InvoiceSummaryRow(
            label = "Grand Total",
            value = formatCurrency(bill.total),
            modifier = Modifier.padding(vertical = 4.dp),
            emphasize = true,
        )
}
