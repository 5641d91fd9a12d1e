/*
 * Shows edit and delete actions for a bill that is not cancelled. The class keeps no state of its
 * own: it reads and writes MutableState objects owned by the caller, so export or deletion
 * progress started elsewhere changes what this composable shows when it recomposes.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.TransactionActionButtons
import com.welsalia.rensaren.util.SharedPrefs

internal class BillDetailActions(
    private val bill: BillModel,
    private val navigator: Navigator,
    private val screen: BillDetailScreen,
    private val sharedPrefs: SharedPrefs,
    private val mutationError: MutableState<String?>,
    private val deleteConflict: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Cancelled bills get neither the buttons nor the approval hint.
        if (bill.status != "cancelled") {
            // The buttons are disabled for unverified users and while an export runs, and busy
            // follows deletion. onDelete only clears the earlier error and conflict flag and
            // raises confirmDelete, so the caller watching that flag carries out the deletion.
            TransactionActionButtons(
                onEdit = {
                    if (navigator.lastItem == screen) {
                        // The screen is pushed only while this screen is on top, so repeated taps
                        // cannot stack several edit screens.
                        navigator.push(BillEditScreen(bill.id))
                    }
                },
                onDelete = {
                    mutationError.value = null
                    deleteConflict.value = false
                    confirmDelete.value = true
                },
                enabled = sharedPrefs.isUserVerified && !exporting.value,
                busy = deleting.value,
                canEdit = sharedPrefs.can("bills.edit"),
                canDelete = sharedPrefs.can("bills.delete")
            )
            // This hint explains why the buttons above are disabled.
            if (!sharedPrefs.isUserVerified) {
                Text("Business approval is required to edit or delete transactions.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
