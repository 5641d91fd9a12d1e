package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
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

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

@Composable
fun ShopLogoEditor(modifier: Modifier = Modifier, onBusyChange: (Boolean) -> Unit = {}) {
    val isMobile = LocalMobileDesign.current
    val prefs = koinInject<SharedPrefs>()
    val businessContext = koinInject<BusinessContext>()
    val api = koinInject<BusinessesApi>()
    val profileRevision by businessContext.profileRevision.collectAsState()
    // Falls back to the user id. When both are null, picking and removal stay disabled and the
    // picker callback returns early.
    val businessId = prefs.businessId ?: prefs.userId
    // Prefs are not observable, so a bump of profileRevision after updateCurrent forces a fresh
    // read of the logo URL.
    val logoUrl = remember(businessId, profileRevision) { prefs.shopLogoUrl }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }; var confirmRemove by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    // Runs after every successful composition, so the caller always sees the current busy value.
    SideEffect { onBusyChange(busy) }
    val busyChange = rememberUpdatedState(onBusyChange)
    // Clear the caller's busy flag when the editor leaves the composition.
    DisposableEffect(Unit) {
        // Reads through rememberUpdatedState so disposal calls the latest callback, not the one
        // captured on the first composition.
        onDispose { busyChange.value(false) }
    }
    // The empty handler swallows back presses while an upload or removal runs, so the screen
    // cannot be left mid-request.
    BackHandler(enabled = busy) { }
    val picker = rememberFilePickerLauncher { name, bytes, mime ->
        if (busy || businessId == null) return@rememberFilePickerLauncher
        // Stale messages from the previous action are cleared so only this attempt's result shows.
        error = null; success = null
        // The MIME type is lowercased before this check, so "IMAGE/PNG" is accepted. The empty
        // check runs first, then size, then type, and only the first failure is reported.
        val accepted = listOf("image/jpeg", "image/jpg", "image/png")
        when {
            bytes.isEmpty() -> error = "This image is empty. Choose another image."
            // The limit is 2 * 1024 * 1024 = 2,097,152 bytes. A file of exactly that size passes.
            bytes.size > 2 * 1024 * 1024 -> error = "Choose a logo smaller than 2 MB."
            mime.lowercase() !in accepted -> error = "Choose a JPEG or PNG image."
            else -> {
                // Set before launching so a second pick during the upload hits the busy guard and
                // is ignored.
                busy = true
                scope.launch {
                    api.uploadShopLogo(businessId, bytes, mime, name)
                        .onSuccess {
                            businessContext.updateCurrent(it)
                            success = "Shop logo updated."
                        }
                        .onFailure { error = it.message ?: "Could not upload this logo right now." }
                    // Cleared after either outcome, which also closes the busy dialog.
                    busy = false
                }
            }
        }
    }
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
        // A single definition serves both layouts, so the buttons and their enabled rules stay
        // identical.
        val logoActions: @Composable () -> Unit = {
            OutlinedButton(
                onClick = remember(picker) { { picker.launch(arrayOf("image/jpeg", "image/png")) } },
                modifier = if (isMobile) Modifier.heightIn(min = 48.dp) else Modifier,
                enabled = !busy && businessId != null,
                shape = if (isMobile) MobileDesign.controlShape else ButtonDefaults.shape,
            ) { pickLogoLabel(isMobile, logoUrl) }
            if (!logoUrl.isNullOrBlank()) {
                // The remove action is offered only when a non-blank logo URL exists.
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
                    // Clearing the error keeps an earlier upload error from appearing inside the
                    // confirmation dialog.
                    TextButton({ confirmRemove = true; error = null }, enabled = !busy) { removeLogoLabel() }
                }
            }
        }
        if (isMobile) {
            // FlowRow lets the buttons wrap onto a new line on narrow screens instead of being
            // squeezed.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                logoActions()
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                logoActions()
            }
        }
        if (busy) InlineLoadingIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall) }
        success?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall) }
    }
    // While the remove confirmation is open, its own disabled buttons and label show progress, so
    // only one dialog is on screen at a time.
    if (busy && !confirmRemove) {
        // Dismissal does nothing and both dismiss properties are off. The dialog closes only when
        // busy turns false.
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
    // Outside taps and back presses cannot close the dialog while a removal is running.
    if (confirmRemove) AlertDialog(
        onDismissRequest = { if (!busy) confirmRemove = false },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!busy && businessId != null) {
                        busy = true; error = null; success = null
                        scope.launch {
                            api.removeShopLogo(businessId)
                                .onSuccess {
                                    businessContext.updateCurrent(it)
                                    success = "Shop logo removed."
                                    // Closed only on success. On failure the dialog stays open and
                                    // shows the error inside it.
                                    confirmRemove = false
                                }
                                .onFailure { error = it.message ?: "Could not remove this logo right now." }
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) { confirmRemoveLabel(busy) }
        },
        dismissButton = {
            if (isMobile) {
                PrimaryButton(
                    label = "Keep logo",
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
                Text("This shop will show its initials. Existing bills keep their saved branding.")
                if (isMobile) {
                    Surface(
                        shape = MobileDesign.controlShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        removeDialogSurfaceContent(prefs, logoUrl)
                    }
                }
                // Shows a failed removal next to the confirmation text, since the dialog stays
                // open after a failure.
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
