/*
 * Renders the photo part of a customer form: a preview of a newly picked photo or the customer's
 * avatar, a status line, a file picker, and Reset and Remove buttons. All state is held in
 * MutableState objects passed in by the caller, so this composable only reads and writes shared
 * flags. Picking a photo sets photo and pendingPhotoName and clears removePhoto, Remove clears the
 * pick and may set removePhoto, and Reset clears all three. While saving is true, the picker is
 * hidden and both buttons are disabled.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.presentation.util.FilePicker
import com.welsalia.rensaren.presentation.util.imageAttachment

@Composable
internal fun PhotoControls(
    mobile: Boolean,
    photo: MutableState<AttachmentFile?>,
    pendingPhotoName: MutableState<String?>,
    removePhoto: MutableState<Boolean>,
    fields: Map<String, String>,
    photoPreviewModel: Any?,
    previewPhoto: MutableState<Boolean>,
    customer: MutableState<CustomerModel?>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val selectedPhoto = photo.value
        if (selectedPhoto != null) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                SelectedPhotoThumbnail(selectedPhoto, previewPhoto)
            }
        } else {
            CustomerAvatar(
                name = fields["name"].orEmpty(),
                photo = if (removePhoto.value) null else customer.value?.photo,
                size = 80.dp,
                onClickLabel = "View customer photo",
                onClick = if (photoPreviewModel == null) {
                    null
                } else {
                    // remember keeps the same click lambda across recompositions, so the avatar
                    // gets a stable callback.
                    remember { { previewPhoto.value = true } }
                }
            )
        }
        if (photoPreviewModel != null) {
            TextButton(onClick = remember { { previewPhoto.value = true } }) { Text("View Photo") }
        }
    }
    // Precedence runs from a new pick, to a pending removal, to a saved photo, to none. For
    // example, with photo null and removePhoto true, the text reads "Photo will be removed".
    Text(
        photo.value?.let { "New photo: ${it.fileName}" }
            ?: if (removePhoto.value) "Photo will be removed" else customer.value?.photo?.let { "Existing photo will be kept" } ?: "No customer photo",
        style = if (mobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall
    )
    if (!saving.value) {
        FilePicker(
            label = "Choose photo",
            allowedTypes = listOf("image/jpeg", "image/png", "image/webp"),
            onFilePicked = { fileName, bytes, _ ->
                // Photos are limited to 8 MB
                val picked = imageAttachment(fileName, bytes, maxBytes = 8 * 1024 * 1024)
                if (picked == null) {
                    // A rejected file leaves any earlier pick and removal flag unchanged and only
                    // sets the message.
                    error.value = "Choose a JPEG, PNG or WebP photo up to 8 MB."
                } else {
                    photo.value = picked
                    pendingPhotoName.value = fileName
                    // A new pick cancels a pending removal, so the two states never apply
                    // together.
                    removePhoto.value = false
                    error.value = null
                }
            }
        )
    }
    // Shown only while a pick or removal is pending; clicking it returns to the saved photo.
    if (pendingPhotoName.value != null || removePhoto.value) {
        TextButton(
            enabled = !saving.value,
            onClick = {
                photo.value = null
                pendingPhotoName.value = null
                removePhoto.value = false
            }
        ) { Text("Reset Photo") }
    }
    // For a customer with no saved photo, Remove just drops the pick, and the status then reads
    // "No customer photo".
    if (photo.value != null || customer.value?.photo != null) {
        TextButton(
            enabled = !saving.value,
            onClick = {
                photo.value = null
                pendingPhotoName.value = null
                // Only mark for removal when a saved photo exists
                removePhoto.value = customer.value?.photo != null
            }
        ) { Text("Remove") }
    }
}
