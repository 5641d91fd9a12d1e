/*
 * Shows a read-only integer picker: a text field with the current value anchors a menu of options,
 * and picking one reports it through onChange and closes the menu. LocalMobileDesign chooses the
 * field: DukanTextField when true, a Material OutlinedTextField otherwise. Only the open state
 * lives here; the caller owns the value, so the field changes only when the caller passes the new
 * number back.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OutstandingNumberDropdown(
    value: Int,
    label: String,
    values: List<Int>,
    onChange: (Int) -> Unit
) {
    // Remembered across recompositions and starts closed.
    var expanded by remember { mutableStateOf(false) }

    // Tapping the anchor flips the state, so a second tap closes an open menu.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded }
    ) {
        // Both branches are read-only with a no-op onValueChange, so the number changes only
        // through the menu.
        if (LocalMobileDesign.current) {
            DukanTextField(
                value = value.toString(),
                onValueChange = {},
                label = label,
                readOnly = true,
                singleLine = true,
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            )
        } else {
            OutlinedTextField(
                value = value.toString(),
                onValueChange = {},
                readOnly = true,
                label = { Text(label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                ),
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth()
            )
        }

        // exposedDropdownSize matches the menu width to the anchor field; dismissing closes it
        // without calling onChange.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.exposedDropdownSize()
        ) {
            // Items keep list order, an empty list gives an empty menu, and duplicates appear as
            // separate items.
            values.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.toString()) },
                    onClick = {
                        onChange(option)
                        expanded = false
                    }
                )
            }
        }
    }
}
