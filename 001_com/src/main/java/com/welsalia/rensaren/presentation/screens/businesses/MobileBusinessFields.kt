package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.DukanTextField

/**
 * Mobile form of the switcher. The callers trim each value to the same limits as the wide form, and
 * the fields are marked with the same rules saveBusiness checks.
 */
@Composable
internal fun MobileBusinessFields(
    shopName: String,
    name: String,
    address: String,
    state: String,
    gst: String,
    enabled: Boolean,
    validationShown: Boolean,
    isEditing: Boolean,
    onShopNameChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onStateChange: (String) -> Unit,
    onGstChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            if (isEditing) {
                "These details belong only to this business. Changing identity details requires admin approval again. Your login number stays the same."
            } else {
                "Your first owned business is free. When subscription billing is enabled, each extra business needs its own monthly or yearly plan. Save its details, then open Subscriptions to pay and enable changes. Shop approval is separate."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        DukanTextField(
            value = shopName,
            onValueChange = onShopNameChange,
            label = "New business name",
            modifier = Modifier.fillMaxWidth(),
            isError = validationShown && shopName.trim().length < 2,
            enabled = enabled,
        )
        DukanTextField(
            value = name,
            onValueChange = onNameChange,
            label = "Your name",
            modifier = Modifier.fillMaxWidth(),
            isError = validationShown && name.trim().length < 2,
            enabled = enabled,
        )
        DukanTextField(
            value = address,
            onValueChange = onAddressChange,
            label = "Address",
            modifier = Modifier.fillMaxWidth(),
            isError = validationShown && address.trim().length < 5,
            enabled = enabled,
            singleLine = false,
            maxLines = 4,
            minLines = 2,
        )
        BusinessStateField(
            state = state,
            onStateChange = onStateChange,
            enabled = enabled,
            isError = validationShown && state.isBlank(),
        )
        DukanTextField(
            value = gst,
            onValueChange = onGstChange,
            label = "GST (optional)",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "15-character GSTIN",
            isError = validationShown && gst.isNotBlank() &&
                !Regex("""[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]""").matches(gst),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            enabled = enabled,
        )
        Text(
            if (isEditing) {
                "Saving reloads this business's dashboard and discards unsaved work on the current screen."
            } else {
                "Create & switch opens the new dashboard and discards unsaved work on the current screen."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
