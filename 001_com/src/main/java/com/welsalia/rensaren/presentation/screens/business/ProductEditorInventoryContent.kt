/*
 * Renders the "Inventory & batch" section of a product editor as a Compose column built from
 * editor state that the caller owns and passes in. An existing product, one with a non-null id,
 * gets a stock summary surface and notes about stock correction. A new product gets an editable
 * initial stock field instead. Both cases then show four batch fields, and every text edit goes
 * through productEditorChange with the shared fields map and draft. While saving is true, every
 * input and date button here is disabled.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * The MutableState holders are read during composition, so a change to saving, for example,
 * recomposes this content with the inputs enabled or disabled to match.
 */
internal class ProductEditorInventoryContent(
    private val id: String?,
    private val dirty: Boolean,
    private val fields: MutableMap<String, String>,
    private val draft: MutableState<String>,
    private val current: MutableState<ProductModel?>,
    private val stockOpen: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val dateField: MutableState<String?>,
    ) {

    /**
     * As an operator, invoke lets a caller use an instance like a composable function, such as
     * content(scope).
     */
    @Composable
    operator fun invoke(appSurfaceCard: ColumnScope) {

                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Inventory & batch", style = MaterialTheme.typography.titleMedium)
                // A null id marks a product not yet saved, so there is no stock to show or
                // correct.
                if (id != null) {
                    Surface(
                        shape = MobileDesign.controlShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        // Receives the same dirty flag and state holders, so it can reflect
                        // unsaved edits and the saving state.
                        ProductEditorSurfaceContent(dirty, current, stockOpen, saving)
                    }
                    Text(
                        "Saving details does not alter stock or sales history.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The reminder appears only while there are unsaved detail edits.
                    if (dirty) {
                        Text(
                            "Save or discard details before correcting stock.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Only new products take an initial stock value here
                    DukanTextField(
                        fields["previousStock"].orEmpty(),
                        { productEditorChange(fields, draft, "previousStock", it) },
                        "Initial stock",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        enabled = !saving.value,
                        singleLine = true,
                    )
                }
                // These keys must match the entries in fields that productEditorChange updates. A key not
                // yet in fields shows as empty text.
                listOf(
                    "lowStockThreshold" to "Low stock alert",
                    "batchNumber" to "Batch number",
                    "manufacturingDate" to "Manufacturing date (YYYY-MM-DD)",
                    "expiryDate" to "Expiry date (YYYY-MM-DD)",
                ).forEach { (key, label) ->
                    DukanTextField(
                        fields[key].orEmpty(),
                        { productEditorChange(fields, draft, key, it) },
                        label,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (key == "lowStockThreshold") {
                                // Only the threshold takes a number keyboard.
                                KeyboardType.Number
                            } else {
                                // Dates use the text keyboard because the YYYY-MM-DD format needs
                                // dashes, and batch numbers are free text.
                                KeyboardType.Text
                            },
                        ),
                        trailingIcon = if (key.endsWith("Date")) {
                            {
                                // Tapping stores the field's key, such as "expiryDate", in
                                // dateField, recording which date the picker is for.
                                IconButton(onClick = { dateField.value = key }, enabled = !saving.value) {
                                    Icon(Icons.Default.DateRange, contentDescription = "Pick $label")
                                }
                            }
                        } else {
                            // Of the four keys, only manufacturingDate and expiryDate end in
                            // "Date", so the other two fields get no trailing icon.
                            null
                        },
                        enabled = !saving.value,
                        singleLine = true,
                    )
                }
                }
    }
}
