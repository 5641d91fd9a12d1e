/*
 * Renders the body of the staff access editor as a two-step flow whose state lives entirely in
 * MutableState holders owned by the caller. Step 0 collects a name and a 10-digit mobile number.
 * Step 1 adds the access switch and the permission groups. One save action serves both steps: it
 * validates through validateStaffAccessEditor and moves from step 0 to step 1, and on step 1 it
 * sets busy and launches saveStaffAccess in the given scope with the same state holders. The
 * mobile flag switches between DukanTextField and a single grouped card on one side, and
 * OutlinedTextField with one card per group on the other.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.StaffAccess
import com.welsalia.rensaren.data.model.StaffPermissionGroup
import com.welsalia.rensaren.data.model.StaffPermissions
import com.welsalia.rensaren.data.remote.StaffAccessApi
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/** Body of the staff access editor: the details step, the permissions step and the save/remove actions. */
@Composable
internal fun StaffAccessEditorContent(
    mobile: Boolean,
    scope: CoroutineScope,
    api: StaffAccessApi,
    original: StaffAccess?,
    onSaved: (String) -> Unit,
    dirty: Boolean,
    onDismiss: () -> Unit,
    step: MutableState<Int>,
    busy: MutableState<Boolean>,
    discard: MutableState<Boolean>,
    name: MutableState<String>,
    phone: MutableState<String>,
    enabled: MutableState<Boolean>,
    permissions: MutableState<Set<String>>,
    selectedGroup: MutableState<StaffPermissionGroup>,
    error: MutableState<String?>,
    conflict: MutableState<Boolean>,
    remove: MutableState<Boolean>
) {
    // The 720dp cap, together with the weighted scrolling column below, keeps the title row and
    // the action buttons in view while only the middle content scrolls.
    Column(
        Modifier.heightIn(max = 720.dp)
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On step 0 the title is "Add staff" whether or not original is set. On later steps,
            // mobile tells adding from editing by original being null, and the other layout shows
            // one fixed title.
            Text(
                if (step.value == 0) "Add staff" else if (mobile) {
                    if (original == null) "Add staff permissions" else "Edit staff permissions"
                } else "Staff & permissions",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Close is disabled while busy, so the dialog cannot be dismissed while a launched
            // save is still running. The dismissal itself goes through staffAccessDismiss, which
            // receives dirty, onDismiss, busy and discard.
            IconButton(
                onClick = { staffAccessDismiss(dirty, onDismiss, busy, discard) },
                enabled = !busy.value,
            ) { Icon(Icons.Default.Close, "Close") }
        }
        // weight(1f) gives this scrolling column only the height left after the header, spacer and
        // buttons, within the 720dp limit.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (mobile) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // SharedPrefs is resolved from Koin during composition, and orEmpty() shows
                    // blank text when no shop name is stored.
                    val shopName = koinInject<SharedPrefs>().shopName.orEmpty()
                    Text(
                        shopName,
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The artwork follows the step: Stock on the details step and People on the
                    // permissions step.
                    ShopObjectArtwork(
                        variant = if (step.value == 0) {
                            ShopObjectVariant.Stock
                        } else {
                            ShopObjectVariant.People
                        },
                        Modifier.size(64.dp),
                    )
                }
            }
            // For a new staff member on step 1, the name and number are shown read-only, and Edit
            // returns to step 0. The typed values survive because they live in the shared state
            // holders. On step 0, or when an existing record is edited, the fields below stay
            // editable.
            if (step.value != 0 && original == null) {
                Text(name.value, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("+91 ${phone.value}", Modifier.weight(1f))
                    TextButton(
                        onClick = { step.value = 0 },
                        enabled = !busy.value,
                    ) { Text("Edit") }
                }
            } else {
                if (mobile) {
                    // take(100) truncates the name on every change, so pasting 150 characters
                    // keeps only the first 100.
                    DukanTextField(
                        label = "Staff name",
                        value = name.value,
                        onValueChange = { name.value = it.take(100) },
                        enabled = !busy.value,
                        singleLine = true,
                    )
                } else {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it.take(100) },
                        label = { Text("Staff name") },
                        enabled = !busy.value,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (mobile) {
                    // Non-digits are dropped before truncation. For example, pasting "+91
                    // 98765-43210" gives the digits "919876543210", and take(10) keeps
                    // "9198765432", because the typed country code is not stripped. The field is
                    // disabled whenever original is set, so an existing record's number cannot
                    // change here.
                    DukanTextField(
                        label = "Mobile number",
                        value = phone.value,
                        onValueChange = { phone.value = it.filter(Char::isDigit).take(10) },
                        enabled = !busy.value && original == null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                        ),
                        singleLine = true,
                        prefix = "+91",
                    )
                } else {
                    OutlinedTextField(
                        value = phone.value,
                        onValueChange = { phone.value = it.filter(Char::isDigit).take(10) },
                        label = { Text("Mobile number") },
                        prefix = { Text("+91") },
                        enabled = !busy.value && original == null,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (original != null) {
                    Text(
                        "To change the login number, remove this access and add the correct number.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The permission controls appear only on step 1, so step 0 stays limited to identity
            // details.
            if (step.value == 1) {
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Allow app access", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Pause anytime without deleting their entries.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(
                        checked = enabled.value,
                        onCheckedChange = { enabled.value = it },
                        enabled = !busy.value,
                    )
                }
                // Permissions can be edited only while access is switched on and no save is
                // running. Turning access off leaves the permissions set as it is instead of
                // clearing it.
                val permissionsEnabled = enabled.value && !busy.value
                // Clicking the row toggles between everything and nothing. If every entry of
                // StaffPermissions.all is present, the set becomes empty. Otherwise, a partial
                // selection is replaced by the full set.
                Row(
                    Modifier.clickable(enabled = permissionsEnabled) {
                        permissions.value = if (permissions.value.containsAll(StaffPermissions.all)) {
                            emptySet()
                        } else {
                            StaffPermissions.all
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box counts as checked through containsAll, so extra entries outside
                    // StaffPermissions.all do not uncheck it. Checking it assigns the full set,
                    // and unchecking it assigns an empty set.
                    Checkbox(
                        checked = permissions.value.containsAll(StaffPermissions.all),
                        onCheckedChange = {
                            permissions.value = if (it) StaffPermissions.all else emptySet()
                        },
                        enabled = permissionsEnabled,
                    )
                    Text("Full business permissions", style = MaterialTheme.typography.titleSmall)
                }
                Text(
                    "Shop settings and staff access remain owner-only. Billing access includes payments saved with a bill. Reports can contain all business totals, including expenses and salaries.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // On mobile, one bordered card hands all groups to StaffPermissionGroupsMobile,
                // which gets selectedGroup and can update it. Otherwise, each group gets its own
                // clickable card that stores that group in selectedGroup and shows its content
                // through StaffPermissionGroupContent.
                if (mobile) {
                    OutlinedCard(
                        Modifier.fillMaxWidth(),
                        shape = MobileDesign.controlShape,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        StaffPermissionGroupsMobile(enabled, busy, selectedGroup, permissions)
                    }
                } else StaffPermissions.groups.forEach { group ->
                    OutlinedCard(
                        onClick = { selectedGroup.value = group },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled.value && !busy.value,
                        shape = if (mobile) MobileDesign.controlShape else MaterialTheme.shapes.medium,
                    ) {
                        StaffPermissionGroupContent(group, mobile, permissions)
                    }
                }
                Text(
                    "Adding/editing bills also enables product and customer viewing. Entry access includes customer viewing. These dependencies are kept together.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (!enabled.value) Text(
                    "Access is paused. Enable it when this person is ready to sign in.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Any error message is shown below the form. It is cleared at the start of every save
            // attempt and when removal is requested.
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // While conflict is set, saving is disabled, and Dismiss reports through onSaved with
            // a refresh message instead of saving.
            if (conflict.value) {
                TextButton(
                    onClick = { onSaved("Staff list refreshed. Open the latest staff record to edit again.") },
                    enabled = !busy.value,
                ) {
                    Text("Dismiss")
                }
            }
            if (busy.value) InlineLoadingIndicator(Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(16.dp))
        // Saving needs both no save in flight and no unresolved conflict. The mobile and desktop
        // buttons share this flag and the same action.
        val saveEnabled = !busy.value && !conflict.value
        // The action clears the old error first, so a message from a previous attempt does not
        // stay after a new validation. validateStaffAccessEditor receives error along with name
        // and phone, and its Boolean result gates everything after it.
        val saveAction: () -> Unit = {
            error.value = null
            if (validateStaffAccessEditor(name, phone, error)) {
                // Step 0 only advances to the permissions step and makes no network call. Only
                // step 1 saves.
                if (step.value == 0) {
                    step.value = 1
                } else if (!busy.value) {
                    // busy is set before the coroutine starts, which disables the controls at
                    // once. saveStaffAccess receives busy together with error and conflict for
                    // reporting its outcome.
                    busy.value = true
                    scope.launch {
                        saveStaffAccess(
                            api,
                            original,
                            onSaved,
                            name,
                            phone,
                            enabled,
                            permissions,
                            error,
                            conflict,
                            busy
                        )
                    }
                }
            }
        }
        // The mobile variant gives the button a 52dp minimum height and the shared control shape.
        // Both variants show StaffAccessSaveLabel, which receives busy and step.
        if (mobile) {
            Button(
                onClick = saveAction,
                Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = saveEnabled,
                shape = MobileDesign.controlShape,
            ) { StaffAccessSaveLabel(busy, step) }
        } else {
            Button(
                onClick = saveAction,
                Modifier.fillMaxWidth(),
                enabled = saveEnabled,
            ) { StaffAccessSaveLabel(busy, step) }
        }
        // Removal is offered only for an existing record. Either button just sets remove and
        // clears error, and no API call is made here. Both are disabled while a save is running.
        if (original != null) if (mobile) OutlinedButton(
            onClick = {
                remove.value = true
                error.value = null
            },
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !busy.value,
            shape = MobileDesign.controlShape,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
        ) { Text("Remove access", color = MaterialTheme.colorScheme.error) }
        else TextButton(
            onClick = {
                remove.value = true
                error.value = null
            },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text("Remove access", color = MaterialTheme.colorScheme.error) }
    }
}
