/*
 * Sends the edited bill, with its id and version, to the repository and maps the result onto
 * screen state. On success it signals a change, clears the dirty flag and leaves the screen; on
 * error it shows a message.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.TransactionChanges

internal suspend fun saveBill(
    repository: BusinessRepository,
    bill: BillModel,
    request: BillRequest,
    changes: TransactionChanges,
    navigator: Navigator,
    dirty: MutableState<Boolean>,
    error: MutableState<String?>,
    conflict: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    // The saving flag is cleared on every outcome, including failures.
    try {
        when (val result = repository.updateBill(bill.id, request, bill.version)) {
            is Result.Success -> {
                changes.changed()
                dirty.value = false
                navigator.pop()
            }
            is Result.Error -> {
                error.value = result.message
                // A 409 code sets conflict to true, and any other error code resets it to false.
                conflict.value = result.code == 409
            }
            else -> {
                // Any result that is neither Success nor Error gets this fixed message, and
                // conflict keeps its old value.
                error.value = "Unable to save the bill. Please retry."
            }
        }
    } finally {
        saving.value = false
    }
}
