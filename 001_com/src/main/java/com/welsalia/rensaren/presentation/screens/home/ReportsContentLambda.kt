/*
 * Renders a scrollable entry form with an amount, a date, an optional note and up to two photos.
 * It reads and writes state holders that the caller owns and passes in. invoke() is the single
 * composable entry point: it reads BusinessUiState for the saving flag and the error, checks the
 * inputs again on each recomposition, and writes edits straight back into the shared holders.
 * Picking a photo only launches the FilePickerLauncher, and no code here adds to entryPhotos. The
 * date-picker flag and the preview bytes are only set here, never shown.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.sanitizeDecimalInput
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.FilePickerLauncher

/**
 * Keeps no state of its own: every field is a caller-owned holder or dependency, so a new instance
 * over the same holders shows the same input.
 */
internal class ReportsContentLambda(
    private val state: BusinessUiState,
    private val mobile: Boolean,
    private val entryAmount: MutableState<String>,
    private val screen: HomeScreen,
    private val entryNote: MutableState<String>,
    private val photoPicker: FilePickerLauncher,
    private val entryPhotos: MutableState<List<AttachmentFile>>,
    private val expectedPhotoCount: MutableState<Int>,
    private val entryDate: MutableState<String>,
    private val isEntryDatePickerVisible: MutableState<Boolean>,
    private val entryPhotoError: MutableState<String?>,
    private val entryPhotoPreview: MutableState<ByteArray?>,
) {

    @Composable
    operator fun invoke() {
        // While a save runs, all inputs and photo buttons are disabled. The date onClick also
        // checks isSaving on its own, because the click lambda reads the live state.
        val fieldsEnabled = !state.isSaving
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            state.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            // The amount check runs only on mobile and only once something is typed, so an empty
            // field shows no error. For example, "0" parses to 0.0 and is flagged, "." parses to
            // null and is flagged, and "12.5" passes.
            val parsedAmount = entryAmount.value.toDoubleOrNull()
            val amountInvalid =
                mobile && entryAmount.value.isNotBlank() && (parsedAmount == null || !parsedAmount.isFinite() || parsedAmount <= 0.0)
            // Each keystroke goes through sanitizeDecimalInput before it is stored, so entryAmount
            // holds only what that function returns, not the raw input.
            DukanTextField(
                value = entryAmount.value,
                onValueChange = { entryAmount.value = sanitizeDecimalInput(it) },
                label = "Amount",
                isError = amountInvalid,
                errorMessage = if (amountInvalid) "Enter an amount greater than zero." else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                enabled = fieldsEnabled,
                mobile = mobile,
                prefix = if (mobile) "₹" else null,
            )
            // A tap only raises isEntryDatePickerVisible; this code never shows the picker itself.
            screen.DateDisplayField(
                label = "Date",
                value = entryDate.value,
                onClick = { if (!state.isSaving) isEntryDatePickerVisible.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = fieldsEnabled,
            )
            // A long note is not cut. Text past 500 characters is kept and only flagged as an
            // error.
            val noteInvalid = entryNote.value.length > 500
            DukanTextField(
                value = entryNote.value,
                onValueChange = { entryNote.value = it },
                label = "Note (optional)",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Payment purpose or reference",
                isError = noteInvalid,
                errorMessage = if (noteInvalid) "Use 500 characters or fewer." else null,
                singleLine = false,
                maxLines = 4,
                enabled = fieldsEnabled,
                mobile = mobile,
            )
            // Shows the live character count. At 501 characters it reads "501/500" in the error
            // colour.
            Text(
                text = "${entryNote.value.length}/500",
                modifier = Modifier.fillMaxWidth(),
                color = if (noteInvalid) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
            )
            // Once two photos are attached, the add button is disabled. The list size itself is
            // not capped anywhere in this code.
            val maxPhotosReached = entryPhotos.value.size >= 2
            val addPhotoModifier = Modifier.fillMaxWidth().then(
                if (mobile) Modifier.heightIn(min = 52.dp) else Modifier,
            )
            // The picker is limited to the three MIME types listed. The 5 MB limit in the hint
            // below is not checked here.
            OutlinedButton(
                onClick = { photoPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                modifier = addPhotoModifier,
                enabled = fieldsEnabled && !maxPhotosReached,
                shape = if (mobile) MobileDesign.controlShape else ButtonDefaults.shape,
            ) { PhotoPickerButtonContent(mobile, entryPhotos) }
            Text(
                "Optional · JPEG, PNG or WebP · Up to 5 MB each",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Fewer photos than expected means some could not be restored.
            if (expectedPhotoCount.value != entryPhotos.value.size) {
                Text(
                    "Selected photos could not be restored. Reattach them or clear the selection before saving.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Clearing sets both the list and the expected count to zero, so they match and
                // the warning goes away.
                TextButton(
                    onClick = {
                        entryPhotos.value = emptyList()
                        expectedPhotoCount.value = 0
                    },
                    enabled = fieldsEnabled,
                ) { Text("Clear photos") }
            }
            // entryPhotoError is only read and shown here; this code never sets or clears it.
            entryPhotoError.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each photo gets a column of equal weight: one photo fills the row, and two split
                // it in half.
                entryPhotos.value.forEachIndexed { index, photo ->
                    Column(modifier = Modifier.weight(1f)) {
                        // Tapping a thumbnail only stores its bytes in entryPhotoPreview. Showing
                        // the preview is left to whatever reads that holder.
                        AsyncImage(
                            model = photo.bytes,
                            contentDescription = "Selected photo ${index + 1}",
                            modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(8.dp))
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "View photo ${index + 1}",
                                ) { entryPhotoPreview.value = photo.bytes },
                            contentScale = ContentScale.Crop,
                        )
                        // Removes by index, then sets expectedPhotoCount to the new size so the
                        // two stay in step and removing a photo does not raise the warning. For
                        // example, removing index 0 of two photos leaves one photo and an expected
                        // count of 1.
                        TextButton(
                            onClick = {
                                entryPhotos.value = entryPhotos.value.filterIndexed { i, _ -> i != index }
                                expectedPhotoCount.value = entryPhotos.value.size
                            },
                            enabled = fieldsEnabled,
                        ) { RemovePhotoButtonContent(index) }
                    }
                }
            }
        }
    }
}
