/*
 * Renders the Save button for a ledger entry form, reading amount, note, date, request id and
 * photos from caller-owned state and sending them to the view model as one request. A reset lambda
 * passed with the request clears the same fields the Cancel button clears. The enabled check keeps
 * the button off until the form passes validation. On mobile it is a full-width filled button at
 * least 52dp tall; otherwise it keeps the default text-button look.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.theme.MobileDesign

internal class HomeScreenReportsSaveButton(
    private val mobile: Boolean,
    private val state: BusinessUiState,
    private val entryAmount: MutableState<String>,
    private val viewModel: BusinessViewModel,
    private val ledger: CustomerLedgerModel,
    private val type: String,
    private val entryNote: MutableState<String>,
    private val entryDate: MutableState<String>,
    private val entryRequestId: MutableState<String>,
    private val entryPhotos: MutableState<List<AttachmentFile>>,
    private val pendingEntryType: MutableState<String?>,
    private val expectedPhotoCount: MutableState<Int>
) {
    /**
     * Besides the amount and photo checks, saving needs a note of at most 500 characters and no
     * save in progress. For example, amount "12.5" with 2 of 2 photos enables it, while "0", "NaN"
     * or 1 of 2 photos disables it.
     */
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val amount = entryAmount.value.toDoubleOrNull() ?: return@TextButton
            viewModel.createLedgerEntryAndReload(ledger.customer.id, LedgerEntryRequest(type, amount, entryNote.value.trim().takeIf { it.isNotBlank() }, entryDate.value, entryRequestId.value, entryPhotos.value)) { pendingEntryType.value = null
                // The reset runs only when the view model invokes this lambda, so the form keeps
                // its values until then.
                entryAmount.value = ""
                entryNote.value = ""
                entryPhotos.value = emptyList()
                expectedPhotoCount.value = 0 }
        }, modifier = (if (mobile) Modifier.fillMaxWidth().heightIn(min = 52.dp) else Modifier),
            // The amount must parse to a positive finite number and all expected photos must be attached
            enabled = !state.isSaving && entryNote.value.length <= 500 && expectedPhotoCount.value == entryPhotos.value.size && entryAmount.value.toDoubleOrNull().let { it != null && it.isFinite() && it > 0.0 },
            shape = (if (mobile) MobileDesign.controlShape else ButtonDefaults.shape),
            colors = (if (mobile) ButtonDefaults.textButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) else ButtonDefaults.textButtonColors()),
            content = { Text(if (state.isSaving) "Saving..." else "Save") })
    }
}
