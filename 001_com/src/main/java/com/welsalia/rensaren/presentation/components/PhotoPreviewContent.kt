/*
 * Shows a full-screen photo preview with zoom buttons, a close action and loading and failure
 * states. The caller passes in the zoom scale, pan offset, loading, failed and retry values as
 * MutableState, so one set of state drives the buttons, the image's graphics layer and the
 * overlays, and any write to them recomposes the preview. The zoom buttons move the scale in steps
 * of 0.5 between 1 and 4, and dropping back to 1 clears the pan offset. A failed load shows a
 * Retry button, which bumps the retry counter to start a fresh request. The mobile flag picks
 * either a title bar with outlined buttons or a plain row of text buttons.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * The caller owns every state holder and the transform state, so it sets their starting values and
 * keeps them across recompositions; this class only reads and writes them.
 */
internal class PhotoPreviewContent(
    private val mobile: Boolean,
    private val onDismiss: () -> Unit,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val transform: TransformableState,
    private val model: Any?,
    private val description: String,
    private val retry: MutableState<Int>,
) {
    /**
     * Defining invoke lets an instance be called like a composable function inside a Compose
     * scope.
     */
    @Composable
    operator fun invoke() {
        // safeDrawingPadding keeps the controls and the image clear of system bars and display
        // cutouts.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            if (mobile) {
                Surface(color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) { PhotoPreviewSurfaceContent(onDismiss) }
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val photoButtonColors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White,
                        disabledContentColor = Color.White.copy(alpha = .45f),
                    )
                    // Zooming out from 1.5 gives 1.0, which hits the floor, so the offset resets
                    // and a panned image recentres; from 3.0 it gives 2.5 and the pan is kept. The
                    // button is enabled only while zoomed in and the image has loaded without
                    // failing.
                    OutlinedButton(
                        onClick = { scale.value = (scale.value - .5f).coerceAtLeast(1f); if (scale.value == 1f) offset.value = Offset.Zero },
                        Modifier.heightIn(min = 48.dp),
                        enabled = scale.value > 1f && !loading.value && !failed.value,
                        shape = MobileDesign.controlShape,
                        colors = photoButtonColors,
                        border = BorderStroke(1.dp, Color(0xFF91A3A7)),
                    ) { Text("Zoom -") }
                    // From 3.75 the step would reach 4.25, and coerceAtMost cuts it to 4.0, after
                    // which the button is disabled.
                    OutlinedButton(
                        onClick = { scale.value = (scale.value + .5f).coerceAtMost(4f) },
                        Modifier.heightIn(min = 48.dp),
                        enabled = scale.value < 4f && !loading.value && !failed.value,
                        shape = MobileDesign.controlShape,
                        colors = photoButtonColors,
                        border = BorderStroke(1.dp, Color(0xFF91A3A7)),
                    ) { Text("Zoom +") }
                    // Close has no enabled condition, so the preview can be dismissed while
                    // loading or after a failure.
                    OutlinedButton(
                        onClick = onDismiss,
                        Modifier.heightIn(min = 48.dp),
                        shape = MobileDesign.controlShape,
                        colors = photoButtonColors,
                        border = BorderStroke(1.dp, Color(0xFF91A3A7)),
                    ) { Text("Close") }
                }
            } else {
                // These buttons use the same clamps as the mobile ones but are never disabled, so
                // zoom can change while the image is loading or has failed.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton({ scale.value = (scale.value - .5f).coerceAtLeast(1f); if (scale.value == 1f) offset.value = Offset.Zero }) { Text("-") }
                    TextButton({ scale.value = (scale.value + .5f).coerceAtMost(4f) }) { Text("+") }
                    TextButton(onDismiss) { Text("Close") }
                }
            }
            // weight(1f) gives the image all the height left below the controls, and clipToBounds
            // stops a zoomed image from drawing over them.
            Box(
                Modifier.weight(1f).fillMaxWidth().then(if (mobile) Modifier.padding(horizontal = 20.dp, vertical = 8.dp) else Modifier)
                    .clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                // While failed is set, the image is not composed at all; clearing failed brings
                // the AsyncImage branch back.
                if (failed.value) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Unable to load photo", color = if (mobile) Color.White else MaterialTheme.colorScheme.onSurface)
                    // Failed is cleared first so the image branch returns, loading is set so the
                    // spinner shows, and the counter change makes the key block build a new
                    // request.
                    TextButton({ failed.value = false; loading.value = true; retry.value += 1 }, colors = ButtonDefaults.textButtonColors(contentColor = if (mobile) Color.White else MaterialTheme.colorScheme.primary)) { Text("Retry") }
                } else key(retry.value) { AsyncImage(
                    // Keyed on the retry counter so a retry starts a fresh image request.
                    model = model,
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = scale.value; scaleY = scale.value; translationX = offset.value.x; translationY = offset.value.y }
                        .transformable(transform),
                    onSuccess = { loading.value = false },
                    onError = { failed.value = true; loading.value = false },
                    contentScale = ContentScale.Fit,
                ) }
                // The spinner is drawn after the image in the Box, so it sits centred on top of it
                // until onSuccess or onError clears loading.
                if (loading.value) CircularProgressIndicator(color = if (mobile) Color.White else MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Title bar of the mobile preview: the title and a close button that calls onDismiss.
 */
@Composable
private fun PhotoPreviewSurfaceContent(onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the spare width, which pushes the close icon to the end
        // of the row.
        Text("Photo preview", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "Close photo preview") }
    }
}
