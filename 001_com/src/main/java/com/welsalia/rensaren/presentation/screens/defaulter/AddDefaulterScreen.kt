/*
 * Builds the screen for adding a defaulter. Content reads an injected AddDefaulterViewModel and
 * SharedPrefs, then starts three LaunchedEffects that call top-level helpers: one pops the
 * navigator on success, one keeps the approval dialog in step with the verification flag, and one
 * shows errors in a snackbar before clearing them. The Scaffold body comes from
 * AddDefaulterContentLambda, which gets this screen instance and the live state holder. A loading
 * overlay and a blocking approval dialog are stacked over it. The internal composables are
 * reusable pieces for the form, and the private functions split the dialog and chip contents into
 * small parts.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.FilePicker
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/**
 * Holds no constructor state, so everything the screen shows is read inside Content on each
 * composition.
 */
class AddDefaulterScreen : Screen {

    @Composable
    override fun Content() {
        // The mobile flag from the composition local picks larger typography, a bigger touch
        // target and the mobile dialog shape in the composables below.
        val mobile       = LocalMobileDesign.current
        val navigator    = LocalNavigator.currentOrThrow
        val viewModel    = koinInject<AddDefaulterViewModel>()
        // The State object itself is handed to the content builder, while uiState delegates to it
        // for reads made in this function.
        val uiStateHolder = viewModel.uiState.collectAsState()
        val uiState      by uiStateHolder
        val sharedPrefs  = koinInject<SharedPrefs>()
        // Read as a plain value during composition rather than as Compose state, so a change in
        // prefs is only picked up when this screen recomposes.
        val isUserVerified = sharedPrefs.isUserVerified
        // remember computes the initial value only on the first composition; the effect keyed on
        // isUserVerified updates it later.
        val showApprovalDialog = remember { mutableStateOf(!isUserVerified) }
        // A null status counts as "pending". Only "rejected", in any letter case, selects the
        // rejection text, so a value such as "approved" still gets the pending wording.
        val shopStatus   = sharedPrefs.shopStatus ?: "pending"
        val pendingMessage   = if (shopStatus.equals("rejected", ignoreCase = true))
            "Your shop verification was rejected. Please contact support before adding defaulters."
        else
            "Your shop verification is pending. Please wait for approval before adding new defaulters."

        // Keyed on isSuccess, so the effect runs again whenever the flag flips. The launch with
        // false on first composition does nothing, because the helper pops only when the flag is
        // true.
        LaunchedEffect(uiState.isSuccess) { handleSuccessState(navigator, uiState) }

        // Reopens the dialog if verification turns false again, even after the user pressed OK,
        // and closes it once verification becomes true.
        LaunchedEffect(isUserVerified) { syncApprovalDialog(isUserVerified, showApprovalDialog) }

        val snackbarHostState = remember { SnackbarHostState() }
        // A new error value restarts the effect. If the error changes while a snackbar is showing,
        // the old coroutine is cancelled inside showSnackbar, so its clearError call is skipped.
        LaunchedEffect(uiState.error) { showErrorSnackbar(uiState, snackbarHostState, viewModel) }

        // Children of the Box draw in order, so the overlay and the dialog sit on top of the
        // Scaffold.
        Box(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { AddDefaulterTopBar(navigator) },
                snackbarHost = { AddDefaulterSnackbarHost(snackbarHostState) },
            ) { padding ->
                AddDefaulterContentLambda(
                    isUserVerified, this@AddDefaulterScreen, viewModel, pendingMessage, uiStateHolder
                )(padding)
            }

            // ── Loading overlay ───────────────────────────────────────────────
            LoadingOverlay(isLoading = uiState.isLoading)

            // ── Pending approval blocker ──────────────────────────────────────
            if (showApprovalDialog.value && !isUserVerified) {
                // The empty onDismissRequest means tapping outside or pressing back does not close
                // the dialog; only the OK button clears showApprovalDialog.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = { ApprovalDialogConfirm(showApprovalDialog, mobile) },
                    icon = { ApprovalDialogIcon() },
                    title = { ApprovalDialogTitle(mobile) },
                    text = { ApprovalDialogText(pendingMessage) },
                    shape = if (mobile) MobileDesign.dialogShape
                            else AlertDialogDefaults.shape,
                )
            }
        }
    }

    /**
     * Draws a primary-coloured icon and title in a row; the title uses titleMedium on mobile and
     * titleSmall otherwise.
     */
    @Composable
    internal fun SectionHeader(title: String, icon: ImageVector) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null content description marks the icon as decorative, since the title text
            // carries the meaning.
            Icon(icon, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(
                title,
                style = if (LocalMobileDesign.current)
                    MaterialTheme.typography.titleMedium
                else
                    MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }

    // ── Pending-approval banner ───────────────────────────────────────────────

    @Composable
    internal fun PendingApprovalBanner(message: String) {
        // Shows the message on the primary container colour, with the row layout delegated to
        // PendingApprovalContent.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(14.dp),
            colors   = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ),
        ) {
            PendingApprovalContent(message)
        }
    }

    // ── Profile photo picker ──────────────────────────────────────────────────

    @Composable
    internal fun ProfilePhotoPicker(
        profileImage: AttachmentFile?,
        onPhotoPicked: (String, ByteArray, String) -> Unit,
        onRemove:      () -> Unit,
    ) {
        // Shows a 100dp circular avatar with a compact picker anchored at its bottom-end corner.
        // The caption below switches between a remove action and an optional-photo hint.
        val mobile = LocalMobileDesign.current
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.BottomEnd) {
                // Circular avatar
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(2.dp, MaterialTheme.colorScheme.outline, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (profileImage != null) {
                        // The model is the raw byte array of the attachment, which Coil decodes;
                        // Crop fills the circle without distortion.
                        AsyncImage(
                            model              = profileImage.bytes,
                            contentDescription = "Profile photo",
                            modifier           = Modifier.fillMaxSize().clip(CircleShape),
                            contentScale       = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            Icons.Default.Person,
                            null,
                            Modifier.size(48.dp),
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        )
                    }
                }

                // Opens the image file picker
                FilePicker(
                    label         = "Choose photo",
                    allowedTypes  = listOf("image/*"),
                    onFilePicked  = onPhotoPicked,
                    compact       = true,
                )
            }

            Spacer(Modifier.height(6.dp))

            // The state of profileImage alone decides the caption. The caller owns the image and
            // must clear it through onRemove for the hint to return.
            if (profileImage != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        "Photo added",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    IconButton(
                        onClick  = onRemove,
                        modifier = Modifier.size(if (mobile) 48.dp else 20.dp),
                    ) {
                        RemovePhotoIcon()
                    }
                }
            } else {
                Text(
                    "Add Photo (Optional)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // ── Compact attachment chip ───────────────────────────────────────────────

    @Composable
    internal fun AttachmentChip(fileName: String, onRemove: () -> Unit) {
        // Wraps the file name and remove button in a rounded card on the surface variant colour.
        Card(
            shape  = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            AttachmentChipContent(fileName, onRemove)
        }
    }
}

/**
 * Runs from the effect keyed on isSuccess, so the pop happens once for each change of that flag to
 * true.
 */
private fun handleSuccessState(navigator: Navigator, uiState: AddDefaulterUiState) {
    // A saved defaulter returns to the list the screen was opened from.
    if (uiState.isSuccess) navigator.pop()
}

/**
 * Writing the negated flag keeps the dialog visible exactly while the user is unverified.
 */
private fun syncApprovalDialog(isUserVerified: Boolean, showApprovalDialog: MutableState<Boolean>) {
    showApprovalDialog.value = !isUserVerified
}

private suspend fun showErrorSnackbar(
    uiState: AddDefaulterUiState,
    snackbarHostState: SnackbarHostState,
    viewModel: AddDefaulterViewModel,
) {
    // Returns early when there is no error, so the relaunch caused by clearing the error shows
    // nothing.
    val error = uiState.error ?: return
    snackbarHostState.showSnackbar(error)
    // Reached only after showSnackbar returns, which happens when the snackbar is dismissed or
    // times out.
    viewModel.clearError()
}

@Composable
private fun AddDefaulterTopBar(navigator: Navigator) {
    AppTopBar("Add Defaulter", onBack = { navigator.pop() })
}

@Composable
private fun AddDefaulterSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

@Composable
private fun ApprovalDialogConfirm(showApprovalDialog: MutableState<Boolean>, mobile: Boolean) {
    // On mobile the button height is raised to the minimum touch target from MobileDesign.
    TextButton(
        onClick = { showApprovalDialog.value = false },
        modifier = if (mobile) Modifier.height(MobileDesign.minimumTouchTarget) else Modifier,
    ) { Text("OK") }
}

@Composable
private fun ApprovalDialogIcon() {
    Icon(Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

@Composable
private fun ApprovalDialogTitle(mobile: Boolean) {
    Text(
        "Approval Pending",
        style = if (mobile) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ApprovalDialogText(pendingMessage: String) {
    Text(pendingMessage, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun PendingApprovalContent(message: String) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        Spacer(Modifier.width(10.dp))
        Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

@Composable
private fun RemovePhotoIcon() {
    Icon(Icons.Default.Close, contentDescription = "Remove photo", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
}

@Composable
private fun AttachmentChipContent(fileName: String, onRemove: () -> Unit) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Attachment, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // A weight with fill false lets the name shrink and ellipsize when space is short, without
        // stretching the chip when the name is short.
        Text(fileName, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
            // The file name in the description tells assistive technologies which attachment the
            // button removes.
            Icon(Icons.Default.Close, contentDescription = "Remove $fileName", modifier = Modifier.size(16.dp))
        }
    }
}
