/*
 * Renders a product editing form in Jetpack Compose, where every input writes into one shared
 * mutable field map and then re-serializes the whole map into a draft state. Both the ColumnScope
 * composable and the class send every edit through productEditorChange, so the map and the draft
 * stay in step. The class reads the loading, baseline, saving and dirty values to decide which
 * sections show and which controls are enabled. It writes only to reload, stockOpen, dateField
 * and, through edits, the map and draft, which leaves any follow-up work to the caller.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.SecondaryButton

/**
 * Stores an edited field value and refreshes the serialized draft.
 */
internal fun productEditorChange(
    fields: MutableMap<String, String>,
    draft: MutableState<String>,
    key: String,
    value: String,
) {
    // The map is updated first so that the draft built on the next line already holds the new
    // value. Swapping these two lines would serialize the old value.
    fields[key] = value
    // The whole map is serialized again on each change, so the draft carries every field and not
    // only the one that was just edited.
    draft.value = productFormDraftJson(fields)
}

/**
 * Reading state.value during composition makes the caller recompose when the saving flag changes.
 */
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

        // Only these five keys get inputs here. Any other keys already in the map are kept and
        // still go into the draft on each change.
        val fieldDefs = listOf(
            "name" to "Product name *",
            "sku" to "SKU",
            "companyName" to "Company",
            "categoryName" to "Category",
            "unit" to "Unit *",
        )
        // The flag is read once before the loop, so every field in one composition gets the same
        // enabled value.
        val savingOn = isProductEditorSaving(saving)
        // The lambda is rebuilt only when the draft, the map instance or the key changes. Changes
        // to the map's contents do not rebuild it, which is harmless because the lambda reads and
        // writes the map only when it is called.
        fieldDefs.forEach { (key, label) ->
            val onChange = remember(draft, fields, key) {
                { next: String -> productEditorChange(fields, draft, key, next) }
            }
            // A missing key shows as an empty string, and the first edit adds that key to the map.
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

// Editor frame body: loading indicator, retry when nothing is loaded, then either card sections (mobile) or one long form.
internal class ProductEditorContent(
    private val mobile: Boolean,
    private val fields: MutableMap<String, String>,
    private val draft: MutableState<String>,
    private val rateKeys: List<String>,
    private val id: String?,
    private val dirty: Boolean,
    private val validation: String?,
    private val loading: MutableState<Boolean>,
    private val baseline: MutableState<String?>,
    private val reload: MutableState<Int>,
    private val saving: MutableState<Boolean>,
    private val current: MutableState<ProductModel?>,
    private val stockOpen: MutableState<Boolean>,
    private val dateField: MutableState<String?>,
) {
    /**
     * The three checks below are separate ifs. While loading with no baseline, only the indicator
     * shows. When loading has finished and the baseline is still null, only Retry shows. When both
     * loading and a baseline are present, the indicator sits above the form.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (loading.value) InlineLoadingIndicator(Modifier.fillMaxWidth())
        // Each tap raises the counter, for example from 0 to 1, and this counter is the only
        // reload signal the class gives.
        if (baseline.value == null && !loading.value) TextButton(onClick = { reload.value += 1 }, content = { Text("Retry") })
        if (baseline.value != null) {
            // The mobile layout shows HSN, expiry and batch but has no company, category or
            // tax-type inputs. The long form includes all of these.
            if (mobile) {
                AppSurfaceCard {
                    Text("Basic details", style = MaterialTheme.typography.titleMedium)
                    // These change lambdas are created inline without remember, so each
                    // recomposition passes new lambda instances.
                    DukanTextField(fields["name"].orEmpty(), { productEditorChange(fields, draft, "name", it) }, "Product name", Modifier.fillMaxWidth(), enabled = !saving.value)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DukanTextField(fields["sku"].orEmpty(), { productEditorChange(fields, draft, "sku", it) }, "SKU", Modifier.weight(1f), enabled = !saving.value)
                        DukanTextField(fields["hsnCode"].orEmpty(), { productEditorChange(fields, draft, "hsnCode", it) }, "HSN", Modifier.weight(1f), enabled = !saving.value)
                    }
                    DukanTextField(fields["unit"].orEmpty(), { productEditorChange(fields, draft, "unit", it) }, "Unit", Modifier.fillMaxWidth(), enabled = !saving.value)
                }
                AppSurfaceCard {
                    Text("Pricing", style = MaterialTheme.typography.titleMedium)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DukanTextField(fields["salePrice"].orEmpty(), { productEditorChange(fields, draft, "salePrice", it) }, "Sell", Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !saving.value)
                        DukanTextField(fields["costPrice"].orEmpty(), { productEditorChange(fields, draft, "costPrice", it) }, "Buy", Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !saving.value)
                    }
                    DukanTextField(fields["price"].orEmpty(), { productEditorChange(fields, draft, "price", it) }, "MRP", Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !saving.value)
                    // Labels come from the key: "cgstRate" loses "Rate" to become "cgst", the
                    // "Percent" removal changes nothing, and the result is "CGST %". Likewise
                    // "igstPercent" becomes "IGST %".
                    rateKeys.forEach { key -> DukanTextField(fields[key].orEmpty(), { productEditorChange(fields, draft, key, it) }, "${key.removeSuffix("Rate").removeSuffix("Percent").uppercase()} %", Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !saving.value) }
                }
                AppSurfaceCard {
                    Text("Stock and expiry", style = MaterialTheme.typography.titleMedium)
                    // A null id shows an editable initial-stock field. With an id, stock is shown
                    // read-only and can be changed only through the correction flow opened by
                    // stockOpen.
                    if (id == null) {
                        DukanTextField(fields["previousStock"].orEmpty(), { productEditorChange(fields, draft, "previousStock", it) }, "Initial stock", Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), enabled = !saving.value)
                    } else {
                        // If no product is loaded in current, this shows "—" followed by an empty
                        // unit.
                        Text("Current stock: ${current.value?.stock ?: "—"} ${current.value?.unit.orEmpty()}", fontWeight = FontWeight.SemiBold)
                        Text("Saving product details does not alter current stock or sales history.", style = MaterialTheme.typography.bodySmall)
                        // The button is enabled only when saving is false and there are no unsaved
                        // detail edits. The note below explains the dirty case.
                        SecondaryButton("Correct stock", { stockOpen.value = true }, enabled = !saving.value && !dirty)
                        if (dirty) Text("Save or discard details before correcting stock.", style = MaterialTheme.typography.bodySmall)
                    }
                    // The field is read-only, so its value changes only through whatever handles
                    // dateField. The icon sets dateField to "expiryDate" to record which field the
                    // date choice belongs to.
                    DukanTextField(fields["expiryDate"].orEmpty(), { productEditorChange(fields, draft, "expiryDate", it) }, "Expiry date", Modifier.fillMaxWidth(), readOnly = true, trailingIcon = { IconButton(onClick = { dateField.value = "expiryDate" }, enabled = !saving.value) { Icon(Icons.Outlined.CalendarMonth, "Select") } }, enabled = !saving.value)
                    DukanTextField(fields["batchNumber"].orEmpty(), { productEditorChange(fields, draft, "batchNumber", it) }, "Batch number", Modifier.fillMaxWidth(), enabled = !saving.value)
                }
            } else {
                Text("Product & pricing", style = MaterialTheme.typography.titleMedium)
                // Only price, salePrice and costPrice get the decimal keyboard. All other keys use
                // a text keyboard, including hsnCode.
                listOf("name" to "Product name", "sku" to "SKU", "companyName" to "Company", "categoryName" to "Category", "unit" to "Unit", "price" to "MRP", "salePrice" to "Selling price", "costPrice" to "Purchase price", "hsnCode" to "HSN").forEach { (key, label) -> DukanTextField(fields[key].orEmpty(), { productEditorChange(fields, draft, key, it) }, label, Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = if (key in listOf("price", "salePrice", "costPrice")) KeyboardType.Decimal else KeyboardType.Text), enabled = !saving.value, singleLine = true) }
                HorizontalDivider()
                Text("Tax configuration", style = MaterialTheme.typography.titleMedium)
                // The map stores the key ("combined", "split" or "igst") and shows its label.
                // linkedMapOf keeps the options in the order written.
                EditorChoice("Tax type", fields["gstRateType"].orEmpty(), linkedMapOf("combined" to "Combined GST", "split" to "CGST + SGST", "igst" to "IGST"), !saving.value) { productEditorChange(fields, draft, "gstRateType", it) }
                rateKeys.forEach { key -> DukanTextField(fields[key].orEmpty(), { productEditorChange(fields, draft, key, it) }, "${key.removeSuffix("Rate").removeSuffix("Percent").uppercase()} %", Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !saving.value, singleLine = true) }
                // The stored value is "included" or "excluded", and the labels are shown only to
                // the user.
                EditorChoice("Tax pricing", fields["gstMode"].orEmpty(), linkedMapOf("included" to "Included in price", "excluded" to "Added to price"), !saving.value) { productEditorChange(fields, draft, "gstMode", it) }
                HorizontalDivider()
                Text("Inventory & batch", style = MaterialTheme.typography.titleMedium)
                // This is the same stock block as the mobile layout, but with the branches in the
                // opposite order: an existing product comes first and a new product falls to else.
                if (id != null) {
                    Text("Current stock: ${current.value?.stock ?: "—"} ${current.value?.unit.orEmpty()}", fontWeight = FontWeight.SemiBold)
                    Text("Saving product details does not alter current stock or sales history.", style = MaterialTheme.typography.bodySmall)
                    SecondaryButton("Correct stock", { stockOpen.value = true }, enabled = !saving.value && !dirty)
                    if (dirty) Text("Save or discard details before correcting stock.", style = MaterialTheme.typography.bodySmall)
                } else {
                    DukanTextField(fields["previousStock"].orEmpty(), { productEditorChange(fields, draft, "previousStock", it) }, "Initial stock", Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), enabled = !saving.value)
                }
                // Only keys that contain "Date" get a calendar icon, which here means
                // manufacturingDate and expiryDate. No readOnly is passed, unlike the mobile
                // expiry field, and the labels ask for YYYY-MM-DD text.
                listOf("lowStockThreshold" to "Low stock alert", "batchNumber" to "Batch number", "manufacturingDate" to "Manufacturing date (YYYY-MM-DD)", "expiryDate" to "Expiry date (YYYY-MM-DD)").forEach { (key, label) ->
                    DukanTextField(fields[key].orEmpty(), { productEditorChange(fields, draft, key, it) }, label, Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = if (key == "lowStockThreshold") KeyboardType.Number else KeyboardType.Text), enabled = !saving.value, singleLine = true, trailingIcon = {
                        if ("Date" in key) IconButton(onClick = { dateField.value = key }, enabled = !saving.value) { Icon(Icons.Outlined.CalendarMonth, "Select") }
                    })
                }
            }
            // A validation message shows only when a baseline exists and validation is not null.
            // In the mobile layout it appears after the three cards.
            validation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
