/*
 * Shows a newly picked customer photo as an 80 dp square, cropped and loaded straight from its
 * bytes. Tapping it sets the shared previewPhoto flag to true, and nothing here sets it back.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.welsalia.rensaren.data.model.AttachmentFile

@Composable internal fun SelectedPhotoThumbnail(selectedPhoto: AttachmentFile, previewPhoto: MutableState<Boolean>) {
    // The Button role and click label let accessibility services announce what the tap does.
    AsyncImage(selectedPhoto.bytes, "Selected customer photo", Modifier.size(80.dp).clickable(role = Role.Button, onClickLabel = "View selected customer photo") { previewPhoto.value = true }, contentScale = ContentScale.Crop)
}
