/*
 * Draws a form for recording a product demand: a product name, an expected quantity and an
 * optional customer name, each bound to a MutableState that the caller owns. Every field and the
 * button are disabled while state.isSaving is true. The button is enabled only when the name is
 * non-blank and the caller's validQuantity flag is true. Pressing it builds a DemandRequest and
 * passes onCreate a callback that resets the three fields.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

@Composable
internal fun ColumnScope.MobileDemandFormContent(
    state: BusinessUiState,
    name: MutableState<String>,
    validQuantity: Boolean,
    quantity: MutableState<String>,
    onCreate: (DemandRequest, () -> Unit) -> Unit,
    customer: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Record demand", style = MaterialTheme.typography.titleLarge)
        DukanTextField(
            name.value,
            { name.value = it },
            "Product needed *",
            enabled = !state.isSaving,
            singleLine = true
        )
        val quantityText = quantity.value
        val isQuantityBlank = quantityText.isBlank()
        // Empty or whitespace-only quantity text never shows the error, whatever validQuantity
        // says. Typed text such as "0" shows the error only when the caller reports it invalid.
        val showQuantityError = !isQuantityBlank && !validQuantity
        DukanTextField(
            quantityText,
            { quantity.value = it },
            "Expected quantity",
            isError = showQuantityError,
            errorMessage = if (showQuantityError) {
                "Enter a whole number greater than zero."
            } else {
                null
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            enabled = !state.isSaving,
            singleLine = true
        )
        DukanTextField(
            customer.value,
            { customer.value = it },
            "Customer name",
            enabled = !state.isSaving,
            singleLine = true
        )
        val canCreate = name.value.isNotBlank() && validQuantity
        PrimaryButton(
            "Add demand",
            {
                onCreate(
                    DemandRequest(
                        productName = name.value,
                        expectedQuantity = quantity.value.toInt(),
                        customerName = customer.value.trim().ifBlank { null }
                    )
                ) {
                    // The fields are cleared only if onCreate calls this lambda, and the quantity
                    // goes back to "1" rather than to empty.
                    name.value = ""
                    quantity.value = "1"
                    customer.value = ""
                }
            },
            isLoading = state.isSaving,
            enabled = canCreate
        )
    }
}
