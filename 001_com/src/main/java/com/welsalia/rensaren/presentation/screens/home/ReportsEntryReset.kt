/*
 * Syncs the home screen's locally held report-entry draft with the business UI state, using the
 * draft's recorded customer id to decide whether the typed values survive.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

// Clears the draft entry when the selected ledger customer changes, and always hides the date picker and export status.
internal fun resetReportsEntry(
    state: BusinessUiState,
    entryCustomerId: MutableState<String?>,
    pendingEntryType: MutableState<String?>,
    entryAmount: MutableState<String>,
    entryNote: MutableState<String>,
    entryPhotos: MutableState<List<AttachmentFile>>,
    expectedPhotoCount: MutableState<Int>,
    isEntryDatePickerVisible: MutableState<Boolean>,
    exportMessage: MutableState<String?>,
    exportError: MutableState<String?>
) {
    // Calling again with the same selection leaves the amount, note and photos untouched. A change
    // from a customer to a null selection also counts as different and clears the draft.
    if (entryCustomerId.value != state.selectedLedgerCustomerId) {
        pendingEntryType.value = null
        entryAmount.value = ""
        entryNote.value = ""
        entryPhotos.value = emptyList()
        expectedPhotoCount.value = 0
        // The new id is stored only after the fields are cleared, so the next call with this
        // selection skips the whole block.
        entryCustomerId.value = state.selectedLedgerCustomerId
    }
    // These transient flags reset on every call, even when the draft is kept.
    isEntryDatePickerVisible.value = false
    exportMessage.value = null
    exportError.value = null
}
