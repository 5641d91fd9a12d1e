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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.FilePicker
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/**
 * Screen for adding a defaulter. While the user is unverified, a blocking dialog explains the
 * pending or rejected shop status.
 */
class AddDefaulterScreen : Screen {

    @Composable
    override fun Content() {
        val mobile       = LocalMobileDesign.current
        val navigator    = LocalNavigator.currentOrThrow
        val viewModel    = koinInject<AddDefaulterViewModel>()
        val uiState      by viewModel.uiState.collectAsState()
        val sharedPrefs  = koinInject<SharedPrefs>()
        // Read straight from preferences, not from observable state, so a change to verification
        // shows up only when this screen recomposes.
        val isUserVerified = sharedPrefs.isUserVerified()
        // Starts open only for unverified users. `remember` keeps the user's dismissal across
        // recompositions, but a new entry into the screen opens it again.
        val showApprovalDialog = remember { mutableStateOf(!isUserVerified) }
        // A missing status counts as "pending". Only "rejected", in any letter case, switches to
        // the rejection text; every other value gets the pending text.
        val shopStatus   = sharedPrefs.getShopStatus() ?: "pending"
        val pendingMessage   = if (shopStatus.equals("rejected", ignoreCase = true))
            "Your shop verification was rejected. Please contact support before adding defaulters."
        else
            "Your shop verification is pending. Please wait for approval before adding new defaulters."

        // Keyed on `isSuccess`, so this runs on first composition and again each time the flag
        // flips, not on every state change.
        LaunchedEffect(uiState.isSuccess) { handleSuccessState(navigator, uiState) }

        // Runs again whenever the verification result read above differs, which keeps the dialog
        // flag in step with it.
        LaunchedEffect(isUserVerified) { syncApprovalDialog(isUserVerified, showApprovalDialog) }

        val snackbarHostState = remember { SnackbarHostState() }
        // Keyed on the error value, so the same error arriving twice in a row does not restart the
        // effect.
        LaunchedEffect(uiState.error) { showErrorSnackbar(uiState, snackbarHostState, viewModel) }

        Box(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { AddDefaulterTopBar(navigator) },
                snackbarHost = { AddDefaulterSnackbarHost(snackbarHostState) },
            ) { padding ->
                AddDefaulterContent(
                    padding, mobile, isUserVerified, viewModel, sharedPrefs, this@AddDefaulterScreen, pendingMessage, uiState
                )
            }

            // ── Loading overlay ───────────────────────────────────────────────
            LoadingOverlay(isLoading = uiState.isLoading)

            // ── Pending approval blocker ──────────────────────────────────────
            if (showApprovalDialog.value && !isUserVerified) {
                // `onDismissRequest` does nothing, so back presses and taps outside cannot close
                // the dialog. Only the confirm button clears `showApprovalDialog`.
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

    @Composable
    private fun SectionHeader(title: String, icon: ImageVector) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(icon, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            // Mobile layouts use the larger title style.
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
    private fun PendingApprovalBanner(message: String) {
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
    private fun ProfilePhotoPicker(
        profileImage: AttachmentFile?,
        onPhotoPicked: (String, ByteArray, String) -> Unit,
        onRemove:      () -> Unit,
    ) {
        val mobile = LocalMobileDesign.current
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // `BottomEnd` places the file picker over the lower-right corner of the avatar, like a
            // badge.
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
                    // The picked file's bytes are passed as the image model, so the preview comes
                    // from memory rather than from a path.
                    if (profileImage != null) {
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
                    value         = "",
                    acceptedTypes = listOf("image/*"),
                    onFilePicked  = onPhotoPicked,
                    readBytes     = true,
                )
            }

            Spacer(Modifier.height(6.dp))

            // Once a photo is present, the "optional" hint gives way to a confirmation and a
            // remove button.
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
    private fun AttachmentChip(fileName: String, onRemove: () -> Unit) {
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
