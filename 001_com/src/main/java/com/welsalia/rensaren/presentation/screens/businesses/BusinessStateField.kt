/*
 * Lets the user pick a shop's state from a fixed list through a read-only exposed dropdown. The
 * caller owns the value: the field shows `state` exactly as passed in, and choosing an option only
 * reports it through onStateChange. Whether the menu is open is kept locally and always combined
 * with `enabled`, so a disabled field neither opens nor shows its menu.
 */
package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// States and union territories a shop's GST registration can belong to.
private val businessStates = listOf(
    "Andaman and Nicobar Islands", "Andhra Pradesh", "Arunachal Pradesh", "Assam", "Bihar", "Chandigarh",
    "Chhattisgarh", "Dadra and Nagar Haveli and Daman and Diu", "Delhi", "Goa", "Gujarat", "Haryana",
    "Himachal Pradesh", "Jammu and Kashmir", "Jharkhand", "Karnataka", "Kerala", "Ladakh", "Lakshadweep",
    "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya", "Mizoram", "Nagaland", "Odisha", "Puducherry",
    "Punjab", "Rajasthan", "Sikkim", "Tamil Nadu", "Telangana", "Tripura", "Uttar Pradesh", "Uttarakhand",
    "West Bengal",
)

/** The shop's state, picked from the list; a state saved earlier under another spelling still shows. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BusinessStateField(
    state: String,
    onStateChange: (String) -> Unit,
    enabled: Boolean,
    isError: Boolean,
) {
    // remember, not rememberSaveable, so the open menu is closed again after the composable is
    // recreated.
    var expanded by remember { mutableStateOf(false) }
    // The flag stays true if `enabled` turns false while the menu is open. The menu is hidden
    // meanwhile and shows again once the field is re-enabled.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
    ) {
        // With readOnly and an empty onValueChange nothing can be typed. The value changes only
        // when the caller applies an option chosen from the menu.
        OutlinedTextField(
            value = state,
            onValueChange = {},
            readOnly = true,
            label = { Text("State") },
            singleLine = true,
            enabled = enabled,
            isError = isError,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled).fillMaxWidth(),
        )
        // exposedDropdownSize makes the menu as wide as the anchor text field.
        DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }, modifier = Modifier.exposedDropdownSize()) {
            // All 36 entries are offered in list order. Choosing one calls onStateChange even if
            // it equals the current value, then closes the menu.
            businessStates.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onStateChange(option)
                        expanded = false
                    },
                )
            }
        }
    }
}
