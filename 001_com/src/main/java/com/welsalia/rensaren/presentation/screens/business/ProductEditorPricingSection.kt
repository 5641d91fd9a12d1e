/*
 * Renders the pricing and tax block of a product editor as a spaced column inside the caller's
 * column. Every input reads its text from the shared `fields` map by string key and sends each
 * edit through `productEditorChange` together with `draft`. All inputs are disabled while `saving`
 * is true. The order on screen is fixed: three price fields, HSN, tax type, one field per entry in
 * `rateKeys`, then tax pricing.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.DukanTextField

import java.util.Locale

/**
 * `rateKeys` alone decides which rate fields appear and their order. An empty list shows no rate
 * fields.
 */
@Composable
internal fun ColumnScope.ProductEditorPricingSection(
    fields: MutableMap<String, String>,
    draft: MutableState<String>,
    saving: Boolean,
    rateKeys: List<String>
) {
    // Keeps a fixed 16 dp gap between the title and each input.
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Pricing & tax", style = MaterialTheme.typography.titleMedium)
        // `orEmpty()` shows a blank field when the map has no entry for the key, so a new product
        // can start with an empty map.
        DukanTextField(
            value = fields["price"].orEmpty(),
            onValueChange = { productEditorChange(fields, draft, "price", it) },
            label = "MRP (₹)",
            enabled = !saving,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        DukanTextField(
            value = fields["salePrice"].orEmpty(),
            onValueChange = { productEditorChange(fields, draft, "salePrice", it) },
            label = "Selling price (₹)",
            enabled = !saving,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        DukanTextField(
            value = fields["costPrice"].orEmpty(),
            onValueChange = { productEditorChange(fields, draft, "costPrice", it) },
            label = "Purchase price (₹)",
            enabled = !saving,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        DukanTextField(
            value = fields["hsnCode"].orEmpty(),
            onValueChange = { productEditorChange(fields, draft, "hsnCode", it) },
            label = "HSN (optional)",
            enabled = !saving,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
        )
        // `linkedMapOf` keeps the options in the order written, so the choices appear in that
        // order.
        EditorChoice(
            "Tax type",
            fields["gstRateType"].orEmpty(),
            linkedMapOf("combined" to "Combined GST", "split" to "CGST + SGST", "igst" to "IGST"),
            !saving
        ) { productEditorChange(fields, draft, "gstRateType", it) }
        // The loop uses each key both as the map entry and as the source of its label. For
        // example, "igstPercent" becomes "IGST %". `Locale.ROOT` keeps the uppercasing the same on
        // every device locale.
        rateKeys.forEach { key ->
            DukanTextField(
                value = fields[key].orEmpty(),
                onValueChange = { productEditorChange(fields, draft, key, it) },
                // e.g. "cgstRate" -> "CGST %"
                label = key.removeSuffix("Rate").removeSuffix("Percent").uppercase(Locale.ROOT) + " %",
                enabled = !saving,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
        }
        // Like the tax type choice, but with two options.
        EditorChoice("Tax pricing", fields["gstMode"].orEmpty(), linkedMapOf("included" to "Included in price", "excluded" to "Added to price"), !saving) { productEditorChange(fields, draft, "gstMode", it) }
    }
}
