/*
 * Renders one billing-editor cart row by handing BillingCartRow the row plus values derived from
 * the original rows, the existing bill and the prefs. Editing is turned off while the state is
 * saving. The change and remove callbacks are remembered, so recompositions reuse the same lambdas
 * until the cart or row changes.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.util.SharedPrefs

internal class BillingCartRowContent(
    private val row: DraftBillRow,
    private val state: BusinessUiState,
    private val cart: SnapshotStateList<DraftBillRow>,
    private val originalRows: List<DraftBillRow>,
    private val existingBill: BillModel?,
    private val prefs: SharedPrefs
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A GST percent of zero or below yields "GST 0%". Otherwise the label reports whether tax
        // is added to or included in the rate; for example, 18.0 with extra GST gives "GST 18.0% ·
        // added to rate".
        BillingCartRow(
            row = row,
            editable = !state.isSaving,
            total = billingEditorLineTotal(originalRows, existingBill, prefs, row),
            onChange = remember(cart) { cartUpdateHandler(cart) },
            onRemove = remember(cart, row) { cartRemoveHandler(row, cart) },
            gstLabel = if (row.product.gstPercent <= 0.0) "GST 0%" else "GST ${row.product.gstPercent}% · ${if (billingEditorChargesExtraGst(originalRows, existingBill, prefs, row)) "added to rate" else "included in rate"}"
        )
    }
}
