package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader

@Composable
private fun InvoiceItemsSection(
    bill: BillModel,
) {
        // Units add up every item's quantity, not the line count: quantities 3 and 5 give "8 total
        // units", and no items give 0.
        AppSectionHeader(
            title = "Invoice Items",
            subtitle = "${bill.items.sumOf { it.quantity }} total units",
        )
        Spacer(modifier = Modifier.height(12.dp))
        InvoiceItemsTable(bill = bill)
}
