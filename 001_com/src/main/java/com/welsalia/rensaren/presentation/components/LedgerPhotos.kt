/*
 * Shows the photos attached to a ledger entry as thumbnails and opens a full-screen, zoomable
 * preview of one of them. LedgerPhotos lays out the thumbnails and holds the bytes of the photo
 * being previewed. Each LedgerPhotoThumbnail loads its own bytes from the repository, shows a
 * spinner, the image or a retry prompt, and passes the bytes up when tapped. PhotoPreview shows
 * those bytes in a dialog with pinch zoom limited to 1x–4x, and panning resets whenever the zoom
 * returns to 1x.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.LedgerPhotoModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.imageAttachment
import com.welsalia.rensaren.util.Result

/**
 * Calls imageAttachment with a fixed third argument of 5 * 1024 * 1024 = 5,242,880; any null
 * result comes from imageAttachment.
 */
internal fun paymentPhoto(name: String, bytes: ByteArray): AttachmentFile? =
    imageAttachment(name, bytes, 5 * 1024 * 1024)

@Composable
fun LedgerPhotos(
    customerId: String,
    entryId: String,
    photos: List<LedgerPhotoModel>,
    repository: BusinessRepository
) {
    val mobile = LocalMobileDesign.current
    // Keyed on customerId and entryId, so moving to another entry drops an open preview; null
    // means no dialog is shown.
    var preview by remember(customerId, entryId) { mutableStateOf<ByteArray?>(null) }
    if (photos.isNotEmpty()) {
        Text(
            if (mobile) "Attached photos (${photos.size})" else "Attached photos",
            style = MaterialTheme.typography.titleMedium
        )
        // On mobile, a LazyRow with fixed 156dp items lets many photos scroll sideways; otherwise
        // weight(1f) splits the row evenly, so three photos each get a third of the width minus
        // the 12dp gaps.
        if (mobile) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by photo.id keeps each thumbnail's loaded bytes with its photo when the
                // list changes; LazyRow requires these ids to be distinct.
                itemsIndexed(photos, key = { _, photo -> photo.id }) { index, photo ->
                    LedgerPhotoThumbnail(
                        customerId = customerId,
                        entryId = entryId,
                        photo = photo,
                        index = index,
                        repository = repository,
                        modifier = Modifier.width(156.dp),
                        onPreview = { preview = it }
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                photos.forEachIndexed { index, photo ->
                    key(photo.id) {
                        LedgerPhotoThumbnail(
                            customerId = customerId,
                            entryId = entryId,
                            photo = photo,
                            index = index,
                            repository = repository,
                            modifier = Modifier.weight(1f),
                            onPreview = { preview = it }
                        )
                    }
                }
            }
        }
    }
    // The dialog lives outside the photos check, so it is driven only by preview being non-null.
    preview?.let {
        PaymentPhotoPreview(bytes = it, onDismiss = { preview = null })
    }
}

@Composable
private fun LedgerPhotoThumbnail(
    customerId: String,
    entryId: String,
    photo: LedgerPhotoModel,
    index: Int,
    repository: BusinessRepository,
    modifier: Modifier,
    onPreview: (ByteArray) -> Unit
) {
    val mobile = LocalMobileDesign.current
    // Incrementing retry changes a LaunchedEffect key, which is the only way a failed load is
    // started again for the same photo.
    var retry by remember { mutableStateOf(0) }
    var result by remember { mutableStateOf<Result<ByteArray>>(Result.Loading) }
    // Tracks a failure to decode fetched bytes, separate from a failed fetch; both end in the same
    // "Photo unavailable" view.
    var decodeError by remember { mutableStateOf(false) }
    // Reloads whenever the photo changes or the user asks for a retry.
    LaunchedEffect(customerId, entryId, photo.id, retry) {
        // Resetting first shows the spinner again and clears an earlier decode failure; a key
        // change cancels the running load before this restarts.
        result = Result.Loading
        decodeError = false
        result = repository.getLedgerPhoto(customerId, entryId, photo.id)
    }
    // Only a Success carries usable bytes; Loading and every other result give null here.
    val bytes = (result as? Result.Success<ByteArray>)?.data
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (mobile) 8.dp else 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val controlShape = if (mobile) MobileDesign.controlShape else MaterialTheme.shapes.medium
        val surfaceColor = if (mobile) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
        val stroke = if (mobile) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null
        Surface(shape = controlShape, color = surfaceColor, border = stroke) {
            // Tapping is enabled only when the bytes exist and decoded, so the preview never opens
            // on a broken image.
            Box(
                modifier = Modifier.fillMaxWidth().height(if (mobile) 120.dp else 150.dp)
                    .clickable(
                    enabled = bytes != null && !decodeError,
                    onClickLabel = "View photo ${index + 1}",
                    role = Role.Button
                ) { bytes?.let { onPreview(it) } }, contentAlignment = Alignment.Center
            ) {
                // Loading is checked first, so a retry always shows the spinner even if stale
                // flags remain.
                when {
                    result is Result.Loading -> CircularProgressIndicator(
                        modifier = Modifier.size(24.dp)
                    )
                    bytes != null && !decodeError -> AsyncImage(
                        model = bytes,
                        contentDescription = "Attached photo ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        onError = { decodeError = true }
                    )
                    else -> Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Photo unavailable", style = MaterialTheme.typography.bodySmall)
                        // Bumping the counter reruns the LaunchedEffect above, which refetches the
                        // photo.
                        TextButton(onClick = { retry++ }) { Text("Retry") }
                    }
                }
            }
        }
        // Labels are one-based, so the photo at index 0 is "Photo 1", matching the click label and
        // content description.
        Text("Photo ${index + 1}", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun PaymentPhotoPreview(bytes: ByteArray, onDismiss: () -> Unit) {
    // Fixes the accessibility description; the bytes are passed as the image model unchanged.
    PhotoPreview(bytes, "Payment photo preview", onDismiss)
}

@Composable
fun PhotoPreview(model: Any, description: String, onDismiss: () -> Unit) {
    val mobile = LocalMobileDesign.current
    // Every state here is remembered per model, so opening a different photo restarts with 1x
    // zoom, zero offset and a fresh loading state.
    val retry = remember(model) { mutableStateOf(0) }
    val failed = remember(model) { mutableStateOf(false) }
    val loading = remember(model) { mutableStateOf(true) }
    val scale = remember(model) { mutableStateOf(1f) }
    val offset = remember(model) { mutableStateOf(Offset.Zero) }
    // Zoom multiplies and is clamped: at 3x a pinch of 2 gives 6, stored as 4; at 1.2x a pinch of
    // 0.5 gives 0.6, stored as 1, which also snaps the offset back to zero. Rotation is ignored.
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 4f)
        offset.value = if (scale.value == 1f) Offset.Zero else offset.value + pan
    }
    // Turning off the platform default width lets the dialog's surface fill the whole screen
    // instead of a narrow centred window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Mobile uses a fixed dark colour so the photo stands out; otherwise the theme background
        // is used.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = if (mobile) Color(0xFF172224) else MaterialTheme.colorScheme.background
        ) {
            // The controls (zoom, close) and the photo with its loading and retry states.
            PhotoPreviewContent(mobile, onDismiss, scale, offset, loading, failed, transform, model, description, retry)()
        }
    }
}
