/*
 * Keeps every form value as text in a state map keyed by field name. A load effect fills that map
 * and records a JSON snapshot as the baseline, and unsaved changes are detected by comparing the
 * current draft snapshot with it. Validation, the dirty flag and canSave are recomputed on each
 * composition from that state. Save sends a copy of the map and, on success, moves the baseline up
 * to the draft it saved. Stock is corrected in a separate dialog that sends the stock it last saw
 * as the expected value, and a 409 reply switches the dialog into a reload path. EditorChoice is
 * the shared dropdown for keyed options.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.data.remote.StockCorrection
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Adds a product (null productId) or edits one. Details are saved apart from stock: an existing
 * product's stock changes only through the correction dialog, which sends the stock it last saw.
 */
@Composable
fun ProductEditor(productId: String?, onCancel: () -> Unit, onSaved: () -> Unit) {
    val api = rememberManagementApi()
    val mobile = LocalMobileDesign.current
    val scope = rememberCoroutineScope()
    // A state map, so reads of individual fields during composition recompose when those fields
    // change.
    val fields = remember { mutableStateMapOf<String, String>() }
    val draft = remember { mutableStateOf("") }
    // The draft as loaded; null until the product is loaded. Unsaved edits are draft != baseline.
    val baseline = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Bumping this counter restarts the load effect, which is how Retry works.
    val reload = remember { mutableStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf<ProductModel?>(null) }
    val stockOpen = remember { mutableStateOf(false) }
    // Names the date field the picker is editing, and null hides the picker.
    val dateField = remember { mutableStateOf<String?>(null) }
    val discard = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs again when the product id changes or reload is bumped.
    LaunchedEffect(productId, reload.value) {
        if (productId == null) {
            // A new product gets its defaults merged into the map without a load, and its baseline
            // is set below.
            fields.putAll(productEditorFields(null))
        } else {
            loading.value = true
            error.value = null
            // Only Success replaces the fields. An Error keeps whatever the map held and records
            // the message.
            when (val result = api.product(productId)) {
                is Result.Success -> {
                    current.value = result.data
                    fields.clear()
                    fields.putAll(productEditorFields(result.data))
                }
                is Result.Error -> error.value = result.message
                else -> Unit
            }
            loading.value = false
            // If no product has loaded yet, this returns before the baseline is set, so baseline
            // stays null, the form stays hidden and the wide layout offers Retry.
            if (current.value == null) return@LaunchedEffect
        }
        draft.value = productFormDraftJson(fields)
        // The draft and baseline are set together, so the form starts clean right after a load.
        baseline.value = draft.value
    }

    // Never dirty before a load, since a null baseline means there is nothing to compare against.
    val dirty = baseline.value != null && draft.value != baseline.value
    // The tax type picks which rate fields show: one GST rate, CGST + SGST, or IGST.
    val rateKeys = when (fields["gstRateType"]) {
        "split" -> listOf("cgstRate", "sgstRate")
        "igst" -> listOf("igstRate")
        else -> listOf("gstPercent")
    }
    // No validation runs until the baseline exists. isNew is passed so initial stock is checked
    // only for new products.
    val validation = if (baseline.value == null) null else productEditorValidation(fields, rateKeys, productId == null)
    val canSave = baseline.value != null && dirty && validation == null && !saving.value && !loading.value
    // canSave is the value from this composition, so the lambda does nothing if saving was already
    // blocked when it was built.
    val save = {
        if (canSave) {
            saving.value = true
            error.value = null
            scope.launch {
                try {
                    // toMap copies the fields, so edits typed during the request do not change
                    // what is sent.
                    when (val result = api.saveProduct(productId, fields.toMap())) {
                        is Result.Success -> {
                            // The baseline takes the draft as it is when the reply arrives, not a
                            // snapshot from before the request.
                            baseline.value = draft.value
                            onSaved()
                        }
                        is Result.Error -> error.value = result.message
                        else -> Unit
                    }
                } finally {
                    // Runs on success, error or cancellation, so the Save button never stays stuck
                    // in the saving state.
                    saving.value = false
                }
            }
        }
    }

    // Both the back arrow and the bottom bar pass saving, dirty and the discard flag to their
    // close handling, which can raise the discard dialog.
    Scaffold(
        topBar = { AppTopBar(if (productId == null) "Add product" else "Edit product") { requestClose(saving.value, dirty, onCancel, discard) } },
        bottomBar = { EditorFrameContent(error.value, mobile, saving.value, dirty, onCancel, if (productId == null) "Add product" else "Save", save, canSave, discard) },
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Caps the form at 640dp on mobile and 800dp otherwise, centred by the outer column.
            Column(Modifier.widthIn(max = if (mobile) 640.dp else 800.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (mobile) {
                    // Mobile hands all the state to one ProductEditorContent overload and invokes
                    // the result in this ColumnScope. The loading, retry and card layout below
                    // belong to the wide branch only.
                    ProductEditorContent(mobile, fields, draft, rateKeys, productId, dirty, validation, loading, baseline, reload, saving, current, stockOpen, dateField)(this)
                } else {
                    if (loading.value) InlineLoadingIndicator(Modifier.fillMaxWidth())
                    // Retry appears only when nothing has loaded and no load is running.
                    if (baseline.value == null && !loading.value) TextButton(onClick = { reload.value += 1 }, content = { Text("Retry") })
                    if (baseline.value != null) {
                        AppSurfaceCard { ProductEditorContent(fields, draft, saving) }
                        AppSurfaceCard { ProductEditorPricingSection(fields, draft, saving.value, rateKeys) }
                        AppSurfaceCard(content = { ProductEditorInventoryContent(productId, dirty, fields, draft, current, stockOpen, saving, dateField)(this) })
                        validation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }

    // The picker fills the field named by dateField.
    DatePickerDialogField(
        title = if (dateField.value == "manufacturingDate") "Select Manufacturing Date" else "Select Expiry Date",
        initialDate = dateField.value?.let { fields[it] }.orEmpty(),
        visible = dateField.value != null,
        onDismiss = { dateField.value = null },
        onConfirm = { value ->
            dateField.value?.let { productEditorChange(fields, draft, it, value) }
            dateField.value = null
        },
    )
    // This local copy lets the null check below smart-cast the product.
    val product = current.value
    // The dialog is composed only while open for a loaded, existing product. Closing it drops its
    // remembered state, so each opening starts fresh.
    if (stockOpen.value && productId != null && product != null) StockCorrectionDialog(api, product, current, stockOpen)
    if (discard.value) {
        AlertDialog(
            onDismissRequest = { discard.value = false },
            confirmButton = { TextButton(onClick = { discard.value = false; onCancel() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { discard.value = false }) { Text("Keep editing") } },
            title = { Text("Discard changes?") },
            text = { Text("Your unsaved product details will be lost.") },
        )
    }
}

/** The editor's text fields for a product, or a new product's starting values. */
internal fun productEditorFields(product: ProductModel?): Map<String, String> = linkedMapOf(
    "name" to product?.name.orEmpty(),
    "sku" to product?.sku.orEmpty(),
    "companyName" to product?.companyName.orEmpty(),
    "categoryName" to product?.category?.name.orEmpty(),
    "unit" to (product?.unit ?: "pcs"),
    "price" to product?.price?.plainText().orEmpty(),
    "salePrice" to product?.salePrice?.plainText().orEmpty(),
    "costPrice" to product?.costPrice?.plainText().orEmpty(),
    "hsnCode" to product?.hsnCode.orEmpty(),
    "gstRateType" to (product?.gstRateType ?: "combined"),
    "gstPercent" to product?.gstPercent?.plainText().orEmpty(),
    "cgstRate" to product?.cgstRate?.plainText().orEmpty(),
    "sgstRate" to product?.sgstRate?.plainText().orEmpty(),
    "igstRate" to product?.igstRate?.plainText().orEmpty(),
    "gstMode" to (product?.gstMode ?: "included"),
    "previousStock" to (product?.previousStock ?: 0).toString(),
    "lowStockThreshold" to (product?.lowStockThreshold ?: 5).toString(),
    "batchNumber" to product?.batchNumber.orEmpty(),
    "manufacturingDate" to product?.manufacturingDate.orEmpty().take(10),
    "expiryDate" to product?.expiryDate.orEmpty().take(10),
)

/**
 * Whole values lose the fraction, so 18.0 gives "18", while 2.5 stays "2.5".
 */
private fun Double.plainText(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

/** The fields as one JSON object with sorted keys, so equal fields always give equal text. */
internal fun productFormDraftJson(fields: Map<String, String>): String =
    JsonObject(fields.toSortedMap().mapValues { JsonPrimitive(it.value) }).toString()

/** The first problem that keeps the product from being saved, or null. Blank optional fields pass. */
internal fun productEditorValidation(fields: Map<String, String>, rateKeys: List<String>, isNew: Boolean): String? {
    // Each rate key becomes a label. For example, "cgstRate" gives "CGST rate" and "gstPercent"
    // gives "GST rate". Only the rate fields for the chosen tax type are checked.
    val decimals = listOf("price" to "MRP", "salePrice" to "selling price", "costPrice" to "purchase price") +
        rateKeys.map { it to "${it.removeSuffix("Rate").removeSuffix("Percent").uppercase()} rate" }
    // Initial stock is checked only for a new product, since an existing product's stock goes
    // through the correction dialog.
    val wholes = (if (isNew) listOf("previousStock" to "initial stock") else emptyList()) + listOf("lowStockThreshold" to "low stock alert")
    val manufacturing = fields["manufacturingDate"].orEmpty()
    val expiry = fields["expiryDate"].orEmpty()
    // The checks run in order and the first failure wins. For example, with a name and unit set
    // and price "-1", the value parses to -1, fails the >= 0 test and gives "Enter a valid MRP."
    return when {
        fields["name"].isNullOrBlank() -> "Enter the product name."
        fields["unit"].isNullOrBlank() -> "Enter the unit."
        else -> decimals.firstOrNull { (key, _) -> fields[key].orEmpty().isNotBlank() && (fields[key]!!.trim().toDoubleOrNull()?.takeIf { it >= 0 } == null) }
            ?.let { "Enter a valid ${it.second}." }
            ?: wholes.firstOrNull { (key, _) -> fields[key].orEmpty().isNotBlank() && (fields[key]!!.trim().toIntOrNull()?.takeIf { it >= 0 } == null) }
                ?.let { "Enter the ${it.second} as a whole number." }
            ?: when {
                // Each date is checked for format before the two are compared.
                manufacturing.isNotBlank() && !isIsoDate(manufacturing) -> "Use YYYY-MM-DD for manufacturing date."
                expiry.isNotBlank() && !isIsoDate(expiry) -> "Use YYYY-MM-DD for expiry date."
                // ISO dates sort as text, so a plain compare works once both are valid.
                manufacturing.isNotBlank() && expiry.isNotBlank() && expiry < manufacturing -> "Expiry date cannot be before manufacturing date."
                else -> null
            }
    }
}

/** Current stock and the button that opens the correction; blocked while details are unsaved. */
@Composable
internal fun ProductEditorSurfaceContent(
    dirty: Boolean,
    current: MutableState<ProductModel?>,
    stockOpen: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows "—" and no unit while no product is loaded.
        Text("Current stock: ${current.value?.stock ?: "—"} ${current.value?.unit.orEmpty()}", fontWeight = FontWeight.SemiBold)
        if (current.value?.isLowStock == true) Text("Low on stock", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // Disabled while the details have unsaved edits or a save is running.
        SecondaryButton("Correct stock", { stockOpen.value = true }, enabled = !saving.value && !dirty)
    }
}

/** A read-only field whose menu lists the options' labels; choosing one passes its key on. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditorChoice(
    label: String,
    value: String,
    options: LinkedHashMap<String, String>,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // ANDing with enabled means that disabling the field hides an open menu even if expanded is
    // still true.
    ExposedDropdownMenuBox(expanded = expanded && enabled, onExpandedChange = { if (enabled) expanded = it }) {
        // Shows the label for the current key, or the raw value when it is not one of the options.
        OutlinedTextField(
            value = options[value] ?: value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            singleLine = true,
            enabled = enabled,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled).fillMaxWidth(),
        )
        // exposedDropdownSize makes the menu the same width as the anchor field.
        DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }, modifier = Modifier.exposedDropdownSize()) {
            // The options keep the map's insertion order.
            options.forEach { (key, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onChange(key); expanded = false })
            }
        }
    }
}

/**
 * Sets the counted stock. The correction carries the stock this dialog last saw; when the server
 * has another by now, the dialog offers to load it and the target is reviewed again.
 */
@Composable
private fun StockCorrectionDialog(
    api: ManagementApi,
    product: ProductModel,
    current: MutableState<ProductModel?>,
    stockOpen: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    // Starts as the product the dialog opened with. loadLatestStock receives this holder after a
    // conflict.
    val latest = remember { mutableStateOf<ProductModel?>(product) }
    val review = remember { mutableStateOf(false) }
    val conflict = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // The counted value starts at the stock the dialog opened with.
    var target by remember { mutableStateOf(product.stock.toString()) }
    val seen = latest.value ?: product
    // Null for blank or non-numeric text, which keeps Review disabled.
    val targetStock = target.toIntOrNull()
    AlertDialog(
        onDismissRequest = { if (!saving.value) stockOpen.value = false },
        title = { Text("Correct stock") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Current stock: ${seen.stock} ${seen.unit}", fontWeight = FontWeight.SemiBold)
                // Any edit cancels a pending review, so Confirm always follows a review of the
                // current number. Editing is locked during a conflict.
                DukanTextField(
                    target,
                    { target = sanitizeIntegerInput(it); review.value = false },
                    "Counted stock",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    enabled = !saving.value && !conflict.value,
                )
                // For example, with 10 seen and 8 typed, this reads "Stock changes from 10 to 8".
                if (review.value && targetStock != null) Text("Stock changes from ${seen.stock} to $targetStock. Confirm to save.")
                // The error is shown in the error colour only for a conflict, and other failures
                // use the muted colour.
                error.value?.let { Text(it, color = if (conflict.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        },
        confirmButton = {
            when {
                // During a conflict this is the only action offered. saving is set before the
                // coroutine starts so the buttons disable at once.
                conflict.value -> TextButton(onClick = {
                    saving.value = true
                    scope.launch { loadLatestStock(api, seen, latest, review, conflict, error, saving) }
                }, enabled = !saving.value) { Text("Load latest stock") }
                // The first step only switches to review and clears any earlier error message.
                !review.value -> TextButton(onClick = { review.value = true; error.value = null }, enabled = targetStock != null && !saving.value) { Text("Review") }
                else -> TextButton(onClick = {
                    saving.value = true
                    scope.launch {
                        try {
                            // expectedStock is the stock the dialog last saw. The fallback to
                            // seen.stock is not reached here, because Review needs a valid number
                            // and editing the number cancels the review.
                            when (val result = api.correctStock(seen.id, StockCorrection(expectedStock = seen.stock, stock = targetStock ?: seen.stock))) {
                                is Result.Success -> {
                                    // Writing back to the editor's product refreshes its stock
                                    // line before the dialog closes.
                                    current.value = result.data
                                    stockOpen.value = false
                                }
                                is Result.Error -> {
                                    error.value = result.message
                                    // Only a 409 reply counts as a conflict. Other errors leave
                                    // the Confirm button available for another try.
                                    conflict.value = result.code == 409
                                }
                                else -> Unit
                            }
                        } finally {
                            // Clears saving on every outcome, including cancellation.
                            saving.value = false
                        }
                    }
                }, enabled = !saving.value) { Text("Confirm") }
            }
        },
        dismissButton = { TextButton(onClick = { stockOpen.value = false }, enabled = !saving.value) { Text("Cancel") } },
    )
}
