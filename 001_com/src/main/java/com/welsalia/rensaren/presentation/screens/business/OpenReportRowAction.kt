/*
 * Handles a tap on a report row: bill, ledger, customer and defaulter sources open through the
 * callback, and any other row becomes the selected row.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.model.ReportRow
import com.welsalia.rensaren.data.model.ReportSource

internal class OpenReportRowAction(
    private val row: ReportRow,
    private val onSourceOpen: (ReportSource) -> Unit,
    private val exporting: MutableState<Boolean>,
    private val selectedRow: MutableState<ReportRow?>
) : () -> Unit {
    override fun invoke() {
        // While an export runs, the tap does nothing and leaves both states untouched.
        if (!exporting.value) {
            if (listOf("bill", "ledger", "customer", "defaulter").contains(row.source.type)) {
                onSourceOpen(row.source)
            } else {
                selectedRow.value = row
            }
        }
    }
}
