/*
 * Renders a Cancel text button that abandons an in-progress ledger entry by resetting form state
 * that the caller owns and also passes to the matching save button.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

internal class HomeScreenReportsClearButton(
    private val state: BusinessUiState,
    private val pendingEntryType: MutableState<String?>,
    private val entryAmount: MutableState<String>,
    private val entryNote: MutableState<String>,
    private val entryPhotos: MutableState<List<AttachmentFile>>,
    private val expectedPhotoCount: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Nulls the pending entry type and resets amount, note, photos and expected photo count to
        // empty values; entry date and request id are left untouched, and the button is disabled
        // while state.isSaving is true.
        TextButton(onClick = { pendingEntryType.value = null
            entryAmount.value = ""
            entryNote.value = ""
            entryPhotos.value = emptyList()
            expectedPhotoCount.value = 0 }, enabled = !state.isSaving, content = { Text("Cancel") })
    }
}
