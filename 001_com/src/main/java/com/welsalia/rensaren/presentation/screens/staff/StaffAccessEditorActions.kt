package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.StaffAccess
import com.welsalia.rensaren.data.model.StaffPermissionGroup
import com.welsalia.rensaren.data.model.StaffPermissions
import com.welsalia.rensaren.data.remote.ApiException
import com.welsalia.rensaren.data.remote.StaffAccessApi
import kotlinx.coroutines.CancellationException

private val STAFF_PHONE = Regex("^[6-9]\\d{9}$")

/** Closing with unsaved changes asks first (discard); nothing closes while a request runs. */
internal fun staffAccessDismiss(
    dirty: Boolean,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    discard: MutableState<Boolean>,
) {
    if (busy.value) return
    if (dirty) discard.value = true else onDismiss()
}

/** A blank name or a number that is not a 10-digit Indian mobile is refused with a message. */
internal fun validateStaffAccessEditor(
    name: MutableState<String>,
    phone: MutableState<String>,
    error: MutableState<String?>,
): Boolean {
    error.value = when {
        name.value.isBlank() -> "Enter the staff member's name."
        !STAFF_PHONE.matches(phone.value) -> "Enter a valid 10-digit mobile number."
        else -> null
    }
    return error.value == null
}

/**
 * Adds the access, or updates [original] with the version it was read with. A newer record on the
 * server (409) sets [conflict]; any failure shows the server's message in [error].
 */
internal suspend fun saveStaffAccess(
    api: StaffAccessApi,
    original: StaffAccess?,
    onSaved: (String) -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    enabled: MutableState<Boolean>,
    permissions: MutableState<Set<String>>,
    error: MutableState<String?>,
    conflict: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val granted = StaffPermissions.normalize(permissions.value).toList()
    try {
        if (original == null) {
            api.create(name.value.trim(), phone.value, enabled.value, granted)
            onSaved("${name.value.trim()} can now finish setup with +91 ${phone.value}.")
        } else {
            api.update(original.id, name.value.trim(), enabled.value, granted, original.version)
            onSaved("Staff access saved.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        conflict.value = e.code == 409 && original != null
        error.value = e.message
    } catch (e: Exception) {
        error.value = e.message ?: "Unable to save staff access. Please retry."
    } finally {
        busy.value = false
    }
}

/** Removes [original] with the version it was read with; a newer record (409) sets [conflict]. */
internal suspend fun removeStaffAccess(
    api: StaffAccessApi,
    original: StaffAccess,
    onSaved: (String) -> Unit,
    error: MutableState<String?>,
    conflict: MutableState<Boolean>,
) {
    try {
        api.remove(original.id, original.version)
        onSaved("Access removed for ${original.name}.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        conflict.value = e.code == 409
        error.value = e.message
    } catch (e: Exception) {
        error.value = e.message ?: "Unable to remove staff access. Please retry."
    }
}

@Composable
internal fun StaffAccessSaveLabel(busy: MutableState<Boolean>, step: MutableState<Int>) {
    Text(if (busy.value) "Saving…" else if (step.value == 0) "Continue" else "Save access")
}

/** Mobile: every group in one card; the selected group shows its actions under its summary. */
@Composable
internal fun StaffPermissionGroupsMobile(
    enabled: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    selectedGroup: MutableState<StaffPermissionGroup>,
    permissions: MutableState<Set<String>>,
) {
    val active = enabled.value && !busy.value
    StaffPermissions.groups.forEachIndexed { index, group ->
        if (index > 0) HorizontalDivider()
        Column(Modifier.clickable(enabled = active) { selectedGroup.value = group }) {
            StaffPermissionGroupContent(group, true, permissions)
            if (selectedGroup.value == group) {
                Column(Modifier.padding(start = 4.dp, end = 12.dp, bottom = 8.dp)) {
                    StaffPermissionActions(group, active, permissions)
                }
            }
        }
    }
}

/**
 * One checkbox per action of [group]. Every change goes through StaffPermissions.normalize, so an
 * action keeps the views it implies.
 */
@Composable
internal fun StaffPermissionActions(
    group: StaffPermissionGroup,
    active: Boolean,
    permissions: MutableState<Set<String>>,
) {
    group.actions.forEach { action ->
        val key = "${group.key}.$action"
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = key in permissions.value,
                onCheckedChange = { checked ->
                    permissions.value = StaffPermissions.normalize(
                        if (checked) permissions.value + key else permissions.value - key
                    )
                },
                enabled = active,
            )
            Text(StaffPermissions.label(action))
        }
    }
}
