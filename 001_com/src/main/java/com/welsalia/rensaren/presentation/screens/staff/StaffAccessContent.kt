/*
 * Loads the business's staff through StaffAccessApi and lets each access be created, edited or
 * removed in an editor dialog. A reload counter drives the list. A LaunchedEffect keyed on it
 * fetches the staff, and any successful save or removal increments it after closing the editor.
 * The editor's open state and the record being edited live here. The dialog holds its own form
 * state and checks before closing when there are unsaved edits. Saving and removing call the
 * suspend helpers saveStaffAccess and removeStaffAccess, which report the outcome through onSaved
 * or the error and conflict states.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.data.model.StaffAccess
import com.welsalia.rensaren.data.model.StaffPermissions
import com.welsalia.rensaren.data.remote.StaffAccessApi
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.StatusBadge
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.SharedPrefs
import io.ktor.client.HttpClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Body of the "Staff & permissions" module: the business's staff, each opening the editor, and
 * "Add Staff Member" opening it empty. A save or removal closes the editor and reloads the list.
 */
@Composable
fun StaffAccessContent() {
    val mobile = LocalMobileDesign.current
    val prefs = koinInject<SharedPrefs>()
    val http = koinInject<HttpClient>()
    // The API wrapper is rebuilt only if the injected HttpClient changes.
    val api = remember(http) { StaffAccessApi(http) }
    val navigator = LocalNavigator.currentOrThrow
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to reload, because it restarts the LaunchedEffect
    // below.
    val reload = remember { mutableStateOf(0) }
    val staff = remember { mutableStateOf(emptyList<StaffAccess>()) }
    // A null record with the editor open means a new access is being added.
    val editing = remember { mutableStateOf<StaffAccess?>(null) }
    val editor = remember { mutableStateOf(false) }
    // The confirmation text from the last save or removal, cleared when a row is opened.
    val message = remember { mutableStateOf<String?>(null) }

    // Each change of reload.value cancels any fetch still running and starts a new one.
    LaunchedEffect(reload.value) {
        loading.value = true
        error.value = null
        try {
            staff.value = api.list()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The exception's message is shown when there is one; otherwise the generic retry text
            // is used.
            error.value = e.message ?: "Unable to load staff. Please retry."
        }
        // Loading ends after both success and failure, so the spinner never stays up after an
        // error.
        loading.value = false
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The first item shares the loading, error, editing and editor states with
        // StaffAccessItemContent.
        item { StaffAccessItemContent(mobile, prefs, navigator, loading, error, editing, editor) }
        message.value?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
        // The error item receives the reload counter.
        error.value?.let { item { StaffAccessErrorItem(it, reload) } }
        if (loading.value) item { InlineLoadingIndicator(Modifier.fillMaxWidth()) }
        else if (error.value == null && staff.value.isEmpty()) item {
            Text("No staff added yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Rows are keyed by id, so they stay stable when the list is reloaded.
        items(staff.value, key = { it.id }) { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppListRow(
                        title = member.name,
                        subtitle = "+91 ${member.phone}",
                        supportingText = staffPermissionSummary(member.permissions),
                        onClick = {
                            message.value = null
                            editing.value = member
                            editor.value = true
                        },
                    )
                }
                // The badge shows whether access is enabled or paused, independently of the
                // permissions.
                StatusBadge(if (member.accessEnabled) "Access on" else "Paused")
            }
        }
    }

    if (editor.value) {
        // Keyed on the record, so each opening starts from the record (or empty for a new one).
        StaffAccessEditorDialog(
            mobile = mobile,
            api = api,
            original = editing.value,
            onSaved = {
                message.value = it
                editor.value = false
                reload.value++
            },
            onDismiss = { editor.value = false },
        )
    }
}

/** "Full business permissions", the titles of the groups with any grant, or "No permissions". */
private fun staffPermissionSummary(permissions: List<String>): String = when {
    // With all permissions granted the summary is "Full business permissions". Otherwise a group
    // is listed when any key "<group.key>.<action>" is granted: for a group with key "sales" and
    // actions view and edit, granting only "sales.view" lists that group's title. Granting none
    // gives "No permissions".
    permissions.containsAll(StaffPermissions.all) -> "Full business permissions"
    else -> StaffPermissions.groups
        .filter { group -> group.actions.any { "${group.key}.$it" in permissions } }
        .joinToString(", ") { it.title }
        .ifEmpty { "No permissions" }
}

/**
 * The editor dialog: holds the editor's state, asks before discarding changes or removing the
 * access, and on desktop shows the actions of the selected permission group beside the editor.
 */
@Composable
private fun StaffAccessEditorDialog(
    mobile: Boolean,
    api: StaffAccessApi,
    original: StaffAccess?,
    onSaved: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Requests are launched in this dialog's scope, so a request still running is cancelled when
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // A new access starts at step 0, the first step, and an existing one opens directly at step 1.
    val step = remember(original) { mutableStateOf(if (original == null) 0 else 1) }
    // busy blocks dismissal and disables the permission controls while a request runs.
    val busy = remember(original) { mutableStateOf(false) }
    val discard = remember(original) { mutableStateOf(false) }
    // Every state is keyed on original, so editing another record starts again from that record's
    // values.
    val name = remember(original) { mutableStateOf(original?.name.orEmpty()) }
    val phone = remember(original) { mutableStateOf(original?.phone.orEmpty()) }
    val enabled = remember(original) { mutableStateOf(original?.accessEnabled ?: true) }
    val permissions = remember(original) { mutableStateOf(original?.permissions.orEmpty().toSet()) }
    val selectedGroup = remember(original) { mutableStateOf(StaffPermissions.groups.first()) }
    val error = remember(original) { mutableStateOf<String?>(null) }
    val conflict = remember(original) { mutableStateOf(false) }
    val remove = remember(original) { mutableStateOf(false) }
    // dirty compares the current values with the record's values, or with a blank name, a blank
    // phone, access enabled and no permissions for a new access. Typing one letter into a new name
    // therefore makes it dirty.
    val dirty = name.value != original?.name.orEmpty() ||
        phone.value != original?.phone.orEmpty() ||
        enabled.value != (original?.accessEnabled ?: true) ||
        permissions.value != original?.permissions.orEmpty().toSet()

    // Dismissal goes through staffAccessDismiss, which does nothing while busy and asks first when
    // there are unsaved changes.
    Dialog(
        onDismissRequest = { staffAccessDismiss(dirty, onDismiss, busy, discard) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = if (mobile) Modifier.fillMaxSize() else Modifier.widthIn(max = 880.dp),
            shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape,
        ) {
            Row {
                // On desktop the 520 dp editor column and the 340 dp side panel together fit
                // within the 880 dp cap.
                Column(if (mobile) Modifier.fillMaxWidth() else Modifier.width(520.dp)) {
                    StaffAccessEditorContent(
                        mobile, scope, api, original, onSaved, dirty, onDismiss, step, busy, discard,
                        name, phone, enabled, permissions, selectedGroup, error, conflict, remove,
                    )
                }
                // The side panel with the group's actions appears only on desktop and only at step
                // 1, the permissions step.
                if (!mobile && step.value == 1) {
                    Column(
                        Modifier.width(340.dp).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(selectedGroup.value.title, style = MaterialTheme.typography.titleMedium)
                        Text(
                            selectedGroup.value.description,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Permission boxes can be changed only while access is enabled and no
                        // request is running.
                        StaffPermissionActions(selectedGroup.value, enabled.value && !busy.value, permissions)
                    }
                }
            }
        }
    }

    // Confirming a discard closes both this prompt and the editor without saving anything.
    if (discard.value) {
        AlertDialog(
            onDismissRequest = { discard.value = false },
            title = { Text("Discard changes?") },
            text = { Text("Your changes to this staff access will be lost.") },
            confirmButton = {
                TextButton(onClick = {
                    discard.value = false
                    onDismiss()
                }) { Text("Discard") }
            },
            dismissButton = { TextButton(onClick = { discard.value = false }) { Text("Keep editing") } },
        )
    }

    // Removal needs an existing record, so this prompt never appears for a new access.
    if (remove.value && original != null) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) remove.value = false },
            title = { Text("Remove access for ${original.name}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("+91 ${original.phone} will no longer open this shop. Their entries stay.")
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // The error is cleared before the call. On success, onSaved closes the
                            // editor and reloads the list. A failure sets error, and also conflict
                            // when the response is 409.
                            removeStaffAccess(api, original, onSaved, error, conflict)
                            // busy is cleared whether the removal succeeded or failed.
                            busy.value = false
                            // After a failure the prompt stays open so its error text remains
                            // visible.
                            if (error.value == null) remove.value = false
                        }
                    },
                    enabled = !busy.value,
                ) { Text("Remove", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { remove.value = false }, enabled = !busy.value) { Text("Cancel") }
            },
        )
    }
}
