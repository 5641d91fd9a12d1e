/*
 * Lets a user upload or remove the current shop's logo, with one layout for the mobile design and
 * another for wider screens. A picked file is checked for emptiness, size and type before
 * uploadShopLogo is launched with the busy, error and success state holders. Removal goes through
 * a confirmation dialog that calls api.removeLogo and passes the result to
 * businessContext.refreshProfile. The busy flag drives the spinner, the blocking dialog and the
 * enabled buttons. It is also reported to the caller after each composition, and reset to false
 * when the editor is disposed.
 */
package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.ShopLogo
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.presentation.util.rememberFilePickerLauncher
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.onError
import com.welsalia.rensaren.util.onSuccess

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

@Composable
fun ShopLogoEditor(modifier: Modifier = Modifier, onBusyChange: (Boolean) -> Unit = {}) {
    // isMobile picks the layout, button shapes, text styles and dialog look throughout.
    val isMobile = LocalMobileDesign.current
    val prefs = koinInject<SharedPrefs>()
    val businessContext = koinInject<BusinessContext>()
    val api = koinInject<BusinessesApi>()
    val profileRevision by businessContext.profileRevision.collectAsState()
    // With neither a business id nor a user id, businessId is null: the pick button is disabled,
    // and both the picker callback and the remove action return without doing anything.
    val businessId = prefs.businessId ?: prefs.userId
    // Prefs are not observable, so a bump of profileRevision after refreshProfile forces a fresh
    // read of the logo URL.
    val logoUrl = remember(businessId, profileRevision) { prefs.shopLogoUrl }
    val scope = rememberCoroutineScope()
    // The MutableState objects themselves are kept so they can be handed to uploadShopLogo, which
    // runs in a coroutine; the delegated vars read and write the same state.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState; var confirmRemove by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val successState = remember { mutableStateOf<String?>(null) }; var success by successState
    // SideEffect runs after every successful composition, so the caller learns of each busy change
    // once it is applied.
    SideEffect { onBusyChange(busy) }
    // The dispose block below is keyed on Unit and set up only once, so it reads the newest
    // onBusyChange through this holder rather than the one from the first composition.
    val busyChange = rememberUpdatedState(onBusyChange)
    // Clear the caller's busy flag when the editor leaves the composition.
    DisposableEffect(Unit) {
        onDispose { busyChange.value(false) }
    }
    // Enabled only while busy, and its action is empty.
    BackHandler(enabled = busy) { }
    val picker = rememberFilePickerLauncher { name, bytes, mime ->
        if (busy || businessId == null) return@rememberFilePickerLauncher
        error = null; success = null
        // Checks run in order: empty, then size, then type. For example, a 3,000,000-byte PNG
        // fails the size check and its type is never looked at. The MIME type is lowercased first,
        // so "IMAGE/PNG" passes.
        val accepted = listOf("image/jpeg", "image/jpg", "image/png")
        when {
            bytes.isEmpty() -> error = "This image is empty. Choose another image."
            // The limit is 2 × 1024 × 1024 = 2,097,152 bytes, and a file of exactly that size
            // passes.
            bytes.size > 2 * 1024 * 1024 -> error = "Choose a logo smaller than 2 MB."
            mime.lowercase() !in accepted -> error = "Choose a JPEG or PNG image."
            else -> {
                // busy is set before the coroutine starts, so a second pick that arrives before
                // the upload ends is stopped by the guard above.
                busy = true
                // uploadShopLogo clears busy after either outcome, which also closes the busy dialog.
                scope.launch {
                    uploadShopLogo(api, businessId, bytes, mime, name, businessContext, successState, errorState, busyState)
                }
            }
        }
    }
    // Messages, the spinner and the action buttons share this column in both layouts.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (isMobile) {
            ShopProfileIdentity(prefs = prefs, logoUrl = logoUrl)
            Text(
                "JPEG or PNG · up to 2 MB and 2048 px per side.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text("Shop logo", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A missing shop name falls back to "Shop", as it does in every logo and name
                // shown in this file.
                ShopLogo(prefs.shopName ?: "Shop", logoUrl, size = 80.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Give this shop its own identity.", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "JPEG or PNG · up to 2 MB and 2048 px per side. A square image works best.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Both layouts use this one set of buttons; only the container that holds them differs.
        val logoActions: @Composable () -> Unit = {
            OutlinedButton(
                onClick = remember(picker) { { picker.launch(arrayOf("image/jpeg", "image/png")) } },
                modifier = if (isMobile) Modifier.heightIn(min = 48.dp) else Modifier,
                enabled = !busy && businessId != null,
                shape = if (isMobile) MobileDesign.controlShape else ButtonDefaults.shape,
            ) { pickLogoLabel(isMobile, logoUrl) }
            if (!logoUrl.isNullOrBlank()) {
                if (isMobile) {
                    OutlinedButton(
                        onClick = { confirmRemove = true; error = null },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = !busy,
                        shape = MobileDesign.controlShape,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
                    ) {
                        removeLogoMobileLabel()
                    }
                } else {
                    // The desktop remove action is a plain TextButton, with no error border or
                    // icon.
                    TextButton({ confirmRemove = true; error = null }, enabled = !busy) { removeLogoLabel() }
                }
            }
        }
        // FlowRow wraps the buttons onto a new line when the screen is too narrow for both.
        if (isMobile) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                logoActions()
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                logoActions()
            }
        }
        // This inline spinner shows for both uploads and removals.
        if (busy) InlineLoadingIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall) }
        success?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall) }
    }
    // The blocking dialog is hidden while the confirmation is open, so a removal shows its
    // progress inside the confirmation dialog rather than stacking a second dialog.
    if (busy && !confirmRemove) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { busyDialogConfirm() },
            title = { busyDialogTitle() },
            text = { busyDialogText() },
            shape = if (isMobile) MobileDesign.dialogShape else AlertDialogDefaults.shape,
            properties = androidx.compose.ui.window.DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        )
    }
    // Tapping outside or pressing back closes this dialog only when nothing is running.
    if (confirmRemove) AlertDialog(
        onDismissRequest = { if (!busy) confirmRemove = false },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!busy && businessId != null) {
                        // confirmRemove stays true during the call, so the dialog stays open and
                        // its label reads "Removing…".
                        busy = true; error = null; success = null
                        scope.launch {
                            // On success the dialog closes and a message is shown. On failure the
                            // dialog stays open and shows the error, with a default text when the
                            // message is blank.
                            api.removeLogo(businessId)
                                .onSuccess {
                                    businessContext.refreshProfile(it)
                                    success = "Shop logo removed."
                                    confirmRemove = false
                                }
                                .onError { error = it.ifBlank { "Could not remove this logo right now." } }
                            // busy is cleared after either outcome, which enables the dialog
                            // buttons and dismissal again.
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) { confirmRemoveLabel(busy) }
        },
        dismissButton = {
            if (isMobile) {
                // On mobile, keeping the logo is the filled primary button; the desktop layout
                // uses a TextButton.
                PrimaryButton(
                    text = "Keep logo",
                    onClick = { confirmRemove = false },
                    enabled = !busy,
                )
            } else {
                TextButton({ confirmRemove = false }, enabled = !busy) { keepLogoLabel() }
            }
        },
        icon = if (isMobile) {
            { removeDialogIcon() }
        } else {
            null
        },
        title = { confirmRemoveTitle() },
        text = {
            Column(
                modifier = if (isMobile) Modifier.verticalScroll(rememberScrollState()) else Modifier,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Bills already issued keep their saved branding; only the shop's own display
                // falls back to initials.
                Text("This shop will show its initials. Existing bills keep their saved branding.")
                if (isMobile) {
                    Surface(
                        shape = MobileDesign.controlShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        // Shown only on mobile, as a preview of the logo that would be removed.
                        removeDialogSurfaceContent(prefs, logoUrl)
                    }
                }
                // A failed removal leaves the dialog open, so its error is shown here as well as
                // under the buttons.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        shape = if (isMobile) MobileDesign.dialogShape else AlertDialogDefaults.shape,
        containerColor = if (isMobile) {
            MaterialTheme.colorScheme.surfaceContainer
        } else {
            AlertDialogDefaults.containerColor
        },
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
        ),
    )
}

// Mobile heading of the editor: the shop's current logo beside its name.
@Composable
private fun ShopProfileIdentity(prefs: SharedPrefs, logoUrl: String?) {
    // The mobile heading uses a 72 dp logo, a little smaller than the 80 dp desktop one.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        ShopLogo(prefs.shopName ?: "Shop", logoUrl, size = 72.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(prefs.shopName ?: "Shop", style = MaterialTheme.typography.titleMedium)
            Text("Shop logo", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The label reads "Upload logo" when no logo URL is stored and "Change logo" when one is.
 */
@Composable
private fun pickLogoLabel(isMobile: Boolean, logoUrl: String?) {
    Text(if (logoUrl.isNullOrBlank()) "Upload logo" else "Change logo", style = MobileDesign.controlLabelStyle(isMobile))
}

@Composable
private fun removeLogoMobileLabel() {
    // The icon has no content description because the label next to it already says "Remove logo".
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Remove logo", style = MobileDesign.controlLabelStyle(true))
}

@Composable
private fun removeLogoLabel() {
    Text("Remove logo")
}

// The busy dialog cannot be closed, so its only button stays disabled.
@Composable
private fun busyDialogConfirm() {
    TextButton(onClick = {}, enabled = false) { Text("Please wait") }
}

@Composable
private fun busyDialogTitle() {
    Text("Updating shop logo")
}

@Composable
private fun busyDialogText() {
    // The text and spinner make up the body of the blocking dialog that shows while an upload is
    // running.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Keep this screen open until the logo is saved.")
        InlineLoadingIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
private fun confirmRemoveLabel(busy: Boolean) {
    // The label is drawn in the error color and switches to "Removing…" while the call runs.
    Text(if (busy) "Removing…" else "Remove logo", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun keepLogoLabel() {
    Text("Keep logo")
}

@Composable
private fun removeDialogIcon() {
    Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

@Composable
private fun confirmRemoveTitle() {
    Text("Remove shop logo?")
}

// Shows the logo that will be removed, beside the shop name.
@Composable
private fun removeDialogSurfaceContent(prefs: SharedPrefs, logoUrl: String?) {
    // The row is padded 12 dp inside the primary-container surface, and its 40 dp logo fits the
    // dialog.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShopLogo(prefs.shopName ?: "Shop", logoUrl, size = 40.dp)
        Text(prefs.shopName ?: "Shop", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}
