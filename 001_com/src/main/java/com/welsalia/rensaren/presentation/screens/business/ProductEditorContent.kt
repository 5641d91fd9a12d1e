package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.DukanTextField

/**
 * Stores an edited field value and refreshes the serialized draft.
 */
private fun productEditorChange(
    fields: MutableMap<String, String>,
    draft: MutableState<String>,
    key: String,
    value: String,
) {
    // The map is updated first so the draft serialized on the next line already holds this edit;
    // swapping the two lines would leave the draft one keystroke behind.
    fields[key] = value
    draft.value = productFormDraftJson(fields)
}

private fun isProductEditorSaving(state: MutableState<Boolean>): Boolean = state.value

@Composable
fun ColumnScope.ProductEditorContent(
    fields: MutableMap<String, String>,
    draft: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Product details", style = MaterialTheme.typography.titleMedium)

        val fieldDefs = listOf(
            "name" to "Product name *",
            "sku" to "SKU",
            "companyName" to "Company",
            "categoryName" to "Category",
            "unit" to "Unit *",
        )
        // Read once per composition, so all fields disable together while saving.
        val savingOn = isProductEditorSaving(saving)
        // Each callback is remembered per draft, map and key, so the text field gets the same
        // lambda across recompositions.
        fieldDefs.forEach { (key, label) ->
            val onChange = remember(draft, fields, key) {
                { next: String -> productEditorChange(fields, draft, key, next) }
            }
            // A key missing from the map shows as an empty field.
            DukanTextField(
                value = fields[key] ?: "",
                onValueChange = onChange,
                label = label,
                enabled = !savingOn,
                singleLine = true,
            )
        }
    }
}
