/*
 * Sends a customer create (id null) or update through api.saveCustomer and writes the outcome back
 * into the caller's Compose state. On success it clears the picked photo and the pending name,
 * then calls onSaved. On error it stores the message.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.util.Result

suspend fun saveCustomerEdits(fields: Map<String, String>, id: String?, api: ManagementApi, onSaved: () -> Unit, original: Map<String, String>, removePhoto: MutableState<Boolean>, photo: MutableState<AttachmentFile?>, pendingPhotoName: MutableState<String?>, error: MutableState<String?>, saving: MutableState<Boolean>) {
    // The finally block resets saving even if saveCustomer throws, so the form fields are enabled
    // again.
    try {
        // When editing an existing customer, send only changed fields and never the opening balance
        val changed = fields.filterKeys { key -> if (id != null && key == "openingBalance") return@filterKeys false; id == null || original[key] != fields[key] }.toMutableMap()
        // For id "c1", if the name changed from "A" to "B" and removePhoto is set, changed becomes
        // {name=B, removePhoto=true}. Other result types leave all state unchanged.
        if (id != null && removePhoto.value) changed["removePhoto"] = "true"; when (val result = api.saveCustomer(id, changed, photo.value)) { is Result.Success -> { photo.value = null; pendingPhotoName.value = null; onSaved() }; is Result.Error -> error.value = result.message; else -> Unit }
    } finally { saving.value = false }
}
