/*
 * Builds the bill editor for both a new bill and an edit of an existing one. Product and customer
 * searches run as debounced, paged effects that feed remembered state, and cart rows are matched
 * to products by product id. Each composition derives line totals, GST, the paid amount, a
 * validation message and a dirty flag from the cart and payment state, then hands these and the
 * shared state holders to the summary section. The helpers below the editor compute line totals
 * and GST mode, edit or remove cart rows, draw row inputs and picker parts, and turn cart rows
 * into request objects.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.screens.home.BillingPaymentDropdown
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.rememberCameraManager
import com.welsalia.rensaren.presentation.util.statementDate
import com.welsalia.rensaren.presentation.util.statementToday
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import kotlin.math.roundToLong

/** The bill kinds the editor makes, by billType, with their titles. */
private val billKinds = linkedMapOf(
    "sale" to "Sale",
    "purchase" to "Purchase",
    "sale_return" to "Sale return",
    "purchase_return" to "Purchase return",
)

/**
 * The bill editor: customer (paged search in a dialog), products (paged search), cart, date,
 * customer photo, payment and the summary with the save button. A new bill is saved through
 * [viewModel] and opened with [onBillOpen]; an [existingBill] is handed to [onSave] as a request.
 * [embedded] drops the editor's own heading where the host screen already shows one.
 */
@Composable
internal fun BillingEditor(
    state: BusinessUiState,
    viewModel: BusinessViewModel,
    billType: String,
    onBillTypeChange: (String) -> Unit,
    existingBill: BillModel? = null,
    onSave: (BillRequest) -> Unit = {},
    onDirtyChange: (Boolean) -> Unit = {},
    embedded: Boolean = false,
    onBillOpen: (String) -> Unit = {},
) {
    // Both come from Koin. prefs decides permissions and whether extra GST may be charged, and
    // repository serves the two paged searches.
    val prefs: SharedPrefs = koinInject()
    val repository: BusinessRepository = koinInject()
    val mobile = LocalMobileDesign.current
    // Editing hides the type chips, the customer change button and the invoice and notes fields,
    // makes the paid amount always come from the typed field, and lets saved lines keep their GST
    // mode.
    val editing = existingBill != null
    // True for "sale_return" and "purchase_return", false for "sale" and "purchase".
    val isReturn = billType.endsWith("return")
    // A billType missing from billKinds still gets a generic "Bill" title.
    val title = billKinds[billType] ?: "Bill"

    // A new bill shares the view model's selectedCustomer, so the choice is visible outside this
    // editor. An existing bill gets a local state built from its stored customer fields, named
    // "Customer" when the name is null, and writing it leaves the view model alone. Keying on
    // existingBill rebuilds it when another bill arrives.
    val customerState = if (existingBill == null) viewModel.selectedCustomer else remember(existingBill) {
        mutableStateOf<CustomerModel?>(CustomerModel(existingBill.customerId.orEmpty(), existingBill.customerName ?: "Customer", mobileNo = existingBill.customerPhone))
    }
    // originalRows is the baseline for the dirty check and for the saved GST mode of each line.
    // The cart starts as a copy of it, so editing the cart never changes the baseline. Both are
    // empty for a new bill.
    val originalRows = remember(existingBill) { existingBill?.items.orEmpty().map { it.toDraftRow() } }
    val cart = remember(existingBill) { mutableStateListOf<DraftBillRow>().apply { addAll(originalRows) } }
    // Also the baseline for the dirty check, and for deciding whether the date is sent in an
    // update request.
    val originalDate = remember(existingBill) { existingBill?.createdAt?.let(::statementDate) ?: statementToday() }
    val dateState = remember(existingBill) { mutableStateOf(originalDate) }
    val paymentState = remember(existingBill) { mutableStateOf(existingBill?.paymentMode ?: "cash") }
    // Held as text as the field shows it, e.g. a saved 500.0 becomes "500". A new bill starts at
    // "0".
    val paidState = remember(existingBill) { mutableStateOf(existingBill?.paidAmount?.let(::plainAmount) ?: "0") }
    val photoState = remember(existingBill) { mutableStateOf(existingBill?.customerImage) }
    val notesState = remember(existingBill) { mutableStateOf(existingBill?.notes.orEmpty()) }
    // Starts blank even when editing, because the invoice field is shown only for a new bill.
    val invoiceState = remember(existingBill) { mutableStateOf("") }
    // Not keyed on existingBill, so whether a dialog is open survives a change of bill.
    val showCustomerPicker = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }

    // Product search: pages of 50, a new query starts again from the first page.
    val productQuery = remember { mutableStateOf("") }
    val productPage = remember { mutableStateOf(1) }
    val products = remember { mutableStateOf<List<ProductModel>>(emptyList()) }
    val productMore = remember { mutableStateOf(false) }
    // Starts true so the footer shows a loading indicator before the first search has answered.
    val productLoading = remember { mutableStateOf(true) }
    val productError = remember { mutableStateOf<String?>(null) }
    // A change of query or page cancels the running effect and starts a new one. A cancel during
    // the 250 ms delay means fast typing sends only the last query.
    LaunchedEffect(productQuery.value, productPage.value) {
        productLoading.value = true
        delay(250)
        when (val result = repository.searchBillingProducts(productQuery.value, productPage.value)) {
            is Result.Success -> {
                // Page 1 replaces the list and later pages append to it, e.g. 50 items on page 1
                // plus 20 on page 2 gives 70 rows.
                products.value = if (productPage.value == 1) result.data.items else products.value + result.data.items
                // A missing meta counts as one page. For example, with totalPages 3, page 2 leaves
                // more to load and page 3 does not.
                productMore.value = (result.data.meta?.totalPages ?: 1) > productPage.value
                // On an error the products already loaded stay on screen, and only the message is
                // set.
                productError.value = null
            }
            is Result.Error -> productError.value = result.message
            else -> {}
        }
        // Reached only when the run is not cancelled. A restarted run sets the flag to true again
        // anyway.
        productLoading.value = false
    }

    // Customer picker: the same paging, loaded while the dialog is open.
    val customerQuery = remember { mutableStateOf("") }
    val customerPage = remember { mutableStateOf(1) }
    val customers = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val customerMore = remember { mutableStateOf(false) }
    val customerLoading = remember { mutableStateOf(true) }
    // An empty string means no error here, where the product search uses null for the same thing.
    val customerError = remember { mutableStateOf("") }
    // Only its changing value matters, because it is a key of the effect below.
    val customerRetry = remember { mutableStateOf(0) }
    // Including showCustomerPicker means opening the dialog starts a load. Query and page are kept
    // between openings.
    LaunchedEffect(showCustomerPicker.value, customerQuery.value, customerPage.value, customerRetry.value) {
        // While the dialog is closed no search runs, and the loading flag keeps its last value.
        if (!showCustomerPicker.value) return@LaunchedEffect
        customerLoading.value = true
        delay(250)
        when (val result = repository.searchBillingCustomers(customerQuery.value, customerPage.value)) {
            is Result.Success -> {
                customers.value = if (customerPage.value == 1) result.data.items else customers.value + result.data.items
                customerMore.value = (result.data.meta?.totalPages ?: 1) > customerPage.value
                customerError.value = ""
            }
            is Result.Error -> customerError.value = result.message
            else -> {}
        }
        customerLoading.value = false
    }

    // The photo is uploaded with image/jpeg as the type when the camera gives none. photoState
    // takes the URL only in the upload's callback.
    val camera = rememberCameraManager { fileName, bytes, mimeType ->
        viewModel.uploadCustomerImage(AttachmentFile(bytes, mimeType ?: "image/jpeg", fileName)) { url -> photoState.value = url }
    }

    // Worked out again on every composition in cart order, because the cart is a snapshot list
    // that is read here.
    val lineTotals = cart.map { billingEditorLineTotal(originalRows, existingBill, prefs, it) }
    val total = roundMoney(lineTotals.sum())
    // Every line total is treated as GST-inclusive and its GST is taken out as lineTotal × p /
    // (100 + p). For example, 118 at 18% gives 18, leaving 100 taxable. This holds whether the GST
    // was added on top or was already in the rate.
    val gst = roundMoney(cart.zip(lineTotals).sumOf { (row, lineTotal) -> lineTotal * row.product.gstPercent / (100.0 + row.product.gstPercent) })
    val taxable = roundMoney(total - gst)
    // Null when the field is not a number, e.g. "" or ".".
    val paid = paidState.value.toDoubleOrNull()
    // New returns are settled in full; credit pays nothing; mixed (and any edited payment) pays
    // what was typed; cash pays the total.
    val actualPaid = when {
        // A new return pays the total whatever payment mode is shown.
        isReturn && !editing -> total
        paymentState.value == "credit" -> 0.0
        paymentState.value == "mixed" || editing -> paid ?: 0.0
        else -> total
    }
    // Only the first failing rule is reported, and null means the bill may be saved.
    val validation = when {
        customerState.value == null -> "Choose a customer or supplier."
        cart.isEmpty() -> "Add at least one product."
        // Quantity "0", an empty quantity or an empty rate all give this message. A fractional
        // quantity cannot be typed because the field takes digits only.
        cart.any { (it.quantity.toIntOrNull() ?: 0) <= 0 || it.rate.toDoubleOrNull() == null } ->
            "Enter a quantity and a price for every item."
        // For example, mixed with 1200 typed against a total of 1000 is refused.
        actualPaid > total -> "Paid amount cannot be more than the bill total."
        else -> null
    }
    // The cart is compared row by row with equals against originalRows. Payment is compared only
    // when editing, so a new bill is dirty only through its cart or date. A paid field that does
    // not parse gives null, which differs from any stored amount.
    val dirty = cart.toList() != originalRows || dateState.value != originalDate ||
        (existingBill != null && (paymentState.value != existingBill.paymentMode || paid != existingBill.paidAmount))
    // Keyed on dirty, so the host hears once at start and then only when the flag flips.
    LaunchedEffect(dirty) { onDirtyChange(dirty) }

    Column(Modifier.fillMaxSize()) {
        // Takes the height left above the divider and summary, which stay fixed at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // For example, editing a purchase return shows "Edit purchase return bill "
                    // followed by its number.
                    if (!embedded) AppSectionHeader(title = if (editing) "Edit ${title.lowercase()} bill ${existingBill?.billNumber.orEmpty()}" else "New ${title.lowercase()} bill", subtitle = "Customer, items, payment and date")
                    // The chips only report the chosen type. The shown type changes only if the
                    // host passes a new billType.
                    if (!editing) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            billKinds.forEach { (type, label) ->
                                FilterChip(selected = type == billType, onClick = { onBillTypeChange(type) }, label = { Text(label) }, enabled = !state.isSaving)
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(Icons.Default.Person, contentDescription = null)
                        Text(
                            customerState.value?.let { "${it.name}${it.mobileNo?.let { phone -> " · $phone" }.orEmpty()}" } ?: "No customer chosen",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The customer of a saved bill cannot be changed here.
                        if (!editing) {
                            OutlinedButton(onClick = { showCustomerPicker.value = true }, enabled = !state.isSaving) {
                                Text(if (customerState.value == null) "Choose customer" else "Change")
                            }
                        }
                    }
                    DukanTextField(
                        value = productQuery.value,
                        onValueChange = { productQuery.value = it; productPage.value = 1 },
                        label = "Search product",
                        placeholder = "Name, company, batch or HSN",
                        leadingIcon = Icons.Default.Search,
                    )
                }
            }
            // Maps product id to its cart row, so the picker can show which products are already
            // in the cart.
            val selected = cart.associateBy { it.product.id }
            // onChange replaces the row with the same product id, and onRemove drops every row
            // with that id. onAdd appends a row priced by defaultRate, written the way the rate
            // field shows it.
            val picker = BillingProductPickerItem(
                items = products.value,
                selected = selected,
                mobile = mobile,
                enabled = !state.isSaving,
                onChange = cartUpdateHandler(cart),
                onRemove = { product -> cart.removeAll { it.product.id == product.id } },
                onAdd = { product -> cart.add(DraftBillRow(product = product, rate = plainAmount(defaultRate(product, billType)))) },
                searchState = BillingProductSearchState(productLoading.value),
            )
            // Keys are prefixed "product-" so they stay apart from the "row-" keys of cart rows
            // further down.
            items(products.value.size, key = { "product-" + products.value[it].id }) { index -> picker.invoke(this, index) }
            item {
                // Loading comes before an error, an error before Load more, and an empty list
                // last. Nothing shows when every page is in and some products matched.
                when {
                    productLoading.value -> InlineLoadingIndicator(modifier = Modifier.fillMaxWidth())
                    productError.value != null -> Text(productError.value!!, color = MaterialTheme.colorScheme.error)
                    // The page bump restarts the search effect, which appends the next page.
                    productMore.value -> TextButton(onClick = { productPage.value++ }) { Text("Load more") }
                    products.value.isEmpty() -> Text("No matching products.")
                }
            }
            // Rows of products the picker shows are edited in the picker; the others are listed here.
            val otherRows = cart.filter { row -> products.value.none { it.id == row.product.id } }
            // Only cart rows whose product is not in the current search results are listed here. A
            // saved line whose product is off the loaded pages is one example.
            if (otherRows.isNotEmpty()) {
                item { Text("In this bill", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
                otherRows.forEach { row ->
                    item(key = "row-" + row.product.id) {
                        Column { with(BillingCartRowContent(row, state, cart, originalRows, existingBill, prefs)) { invoke() } }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Opens the date dialog, which is composed at the end of the editor.
                    OutlinedButton(onClick = { showDatePicker.value = true }, enabled = !state.isSaving) { Text("Date: ${dateState.value}") }
                    // A saved bill keeps its number and notes; only a new bill takes them.
                    if (!editing) {
                        // When editing, the request is built from the bill's own number and notes,
                        // so these fields are not offered.
                        DukanTextField(invoiceState.value, { invoiceState.value = it }, "Invoice number (optional)", enabled = !state.isSaving)
                        DukanTextField(notesState.value, { notesState.value = it }, "Notes", enabled = !state.isSaving, singleLine = false, minLines = 2)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(Icons.Default.CameraAlt, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text(if (photoState.value != null) "Customer photo attached" else "No customer photo", modifier = Modifier.weight(1f))
                        // Launching the camera changes nothing by itself. The photo changes only
                        // after the upload callback returns a URL.
                        TextButton(onClick = { camera.launch() }, enabled = !state.isSaving) { Text(if (photoState.value != null) "Replace photo" else "Add photo") }
                    }
                }
            }
            // The payment section reads and writes the same paymentState and paidState that
            // actualPaid and dirty are built from.
            item { with(BillingPaymentSection(isReturn, editing, state, paymentState, paidState, total)) { invoke() } }
        }
        HorizontalDivider()
        // Receives the figures worked out above together with the live state holders. canSave
        // checks "bills.edit" when editing and "bills.create" otherwise, and onSave from the host
        // is passed on as onSaveEdit.
        BillingSummaryContent(
            taxable = taxable,
            gst = gst,
            total = total,
            actualPaid = actualPaid,
            state = state,
            validation = validation,
            canSave = prefs.can(if (editing) "bills.edit" else "bills.create"),
            customerState = customerState,
            isReturn = isReturn,
            editing = editing,
            paymentState = paymentState,
            cart = cart,
            dateState = dateState,
            originalDate = originalDate,
            existingBill = existingBill,
            photoState = photoState,
            notesState = notesState,
            invoiceState = invoiceState,
            billType = billType,
            onSaveEdit = onSave,
            viewModel = viewModel,
            paidState = paidState,
            onBillOpen = onBillOpen,
            title = "Save ${title.lowercase()} bill",
        )
    }

    // Choosing a customer writes customerState, which is the view model's selection for a new
    // bill, and closes the dialog.
    if (showCustomerPicker.value) {
        Dialog(onDismissRequest = { showCustomerPicker.value = false }) {
            Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.widthIn(max = 560.dp)) {
                // Built with the shared search states, so its query, page and retry changes drive
                // the customer search effect above. The trailing call invokes the built content
                // straight away.
                BillingCustomerPickerContent(
                    mobile = mobile,
                    onSelect = { customer -> customerState.value = customer; showCustomerPicker.value = false },
                    onDismiss = { showCustomerPicker.value = false },
                    query = customerQuery,
                    page = customerPage,
                    customers = customers,
                    more = customerMore,
                    loading = customerLoading,
                    error = customerError,
                    retry = customerRetry,
                )()
            }
        }
    }
    // Always composed; whether it shows is passed in as visible. Confirming stores the date and
    // hides the dialog.
    DatePickerDialogField(
        title = "Bill date",
        initialDate = dateState.value,
        visible = showDatePicker.value,
        onDismiss = { showDatePicker.value = false },
        onConfirm = { dateState.value = it; showDatePicker.value = false },
    )
}

/** Purchases and returns start at the cost price, sales at the sale price; an unset price falls back to MRP. */
private fun defaultRate(product: ProductModel, billType: String): Double =
    if (billType == "sale") product.salePrice.takeIf { it > 0.0 } ?: product.mrp
    else product.costPrice.takeIf { it > 0.0 } ?: product.price.takeIf { it > 0.0 } ?: product.mrp

/**
 * Rounds to two decimals through a whole number of hundredths, e.g. 19.999 becomes 1999.9, then
 * 2000, then 20.0.
 */
private fun roundMoney(value: Double): Double = (value * 100).roundToLong() / 100.0

/** An amount as the rate field holds it: "120" rather than "120.0". */
private fun plainAmount(value: Double): String =
    if (value == Math.floor(value)) value.toLong().toString() else value.toString()

/** A line of a saved bill as a cart row; its product is rebuilt from what the line kept. */
private fun com.welsalia.rensaren.data.model.BillLineModel.toDraftRow() = DraftBillRow(
    product = ProductModel(
        id = product.orEmpty(),
        name = name,
        companyName = companyName,
        hsnCode = hsnCode,
        batchNumber = batchNumber,
        expiryDate = expiryDate,
        mrp = unitMrp,
        gstPercent = gstPercent,
        gstMode = gstMode,
        unit = unit,
    ),
    quantity = quantity.toString(),
    rate = plainAmount(roundMoney(if (gstMode == "excluded" || quantity == 0) (taxableAmount / maxOf(quantity, 1)) else lineTotal / quantity)),
    stockKnown = false,
)

/** Search state of the billing product picker: pending while a page is loading. */
internal class BillingProductSearchState(val pending: Boolean)

/** Whether [value] is a decimal being typed: digits with at most one point, or nothing. */
internal fun decimalInput(value: String): Boolean = Regex("\\d*\\.?\\d{0,2}").matches(value)

/**
 * Whether the row's GST is added on top of its rate: a line of the bill being edited keeps the
 * mode it was saved with; a new line adds GST only for products priced without it ("excluded")
 * in a business allowed to charge extra GST.
 */
internal fun billingEditorChargesExtraGst(originalRows: List<DraftBillRow>, existingBill: BillModel?, prefs: SharedPrefs, row: DraftBillRow): Boolean {
    // For a bill being edited, a row found in the original lines keeps the mode it was saved with,
    // even if prefs would now refuse extra GST. The return inside let leaves the whole function.
    // Rows not found fall through to the rule for new lines.
    if (existingBill != null) originalRows.firstOrNull { it.product.id == row.product.id }?.let { return it.product.gstMode == "excluded" }
    // A new line gets GST on top only when its product is "excluded" and the business may charge
    // extra GST.
    return row.product.gstMode == "excluded" && prefs.canChargeExtraGst
}

/** Quantity × rate, plus GST when it is charged on top; unparsable input counts as 0. */
internal fun billingEditorLineTotal(originalRows: List<DraftBillRow>, existingBill: BillModel?, prefs: SharedPrefs, row: DraftBillRow): Double {
    // For example, quantity "3" at rate "40" gives 120, and "abc" in either field makes the base
    // 0.
    val base = (row.quantity.toIntOrNull() ?: 0) * (row.rate.toDoubleOrNull() ?: 0.0)
    // At 18% on top, 120 gives 21.6, so the line total is 141.6.
    val gst = if (billingEditorChargesExtraGst(originalRows, existingBill, prefs, row)) base * row.product.gstPercent / 100.0 else 0.0
    return roundMoney(base + gst)
}

/** Replaces the cart row of the same product with its edited copy. */
internal fun cartUpdateHandler(cart: SnapshotStateList<DraftBillRow>): (DraftBillRow) -> Unit = { updated ->
    val index = cart.indexOfFirst { it.product.id == updated.product.id }
    if (index >= 0) cart[index] = updated
}

/**
 * Every row with the same product id is removed, not only the given row object.
 */
internal fun cartRemoveHandler(row: DraftBillRow, cart: SnapshotStateList<DraftBillRow>): () -> Unit = {
    cart.removeAll { it.product.id == row.product.id }
}

/** One cart row: product, GST note, the inputs and the line total. */
@Composable
internal fun ColumnScope.BillingCartRow(
    row: DraftBillRow,
    editable: Boolean,
    total: Double,
    onChange: (DraftBillRow) -> Unit,
    onRemove: () -> Unit,
    gstLabel: String,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(row.product.name, style = MaterialTheme.typography.titleSmall)
            // The caller supplies the GST note text. This row only shows it.
            Text(gstLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The total comes from the caller, so it matches what the cart's totals use.
        Text(formatCurrency(total), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    }
    // Edits go through onChange as copies of the row. The row object itself is never changed here.
    BillingItemInputs(item = row, enabled = editable, onChange = onChange, onRemove = onRemove)
    HorizontalDivider()
}

/** Quantity and rate of a row (company, batch and expiry when expanded) and its remove button. */
@Composable
internal fun BillingItemInputs(item: DraftBillRow, enabled: Boolean, onChange: (DraftBillRow) -> Unit, onRemove: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only digit strings are accepted. An empty string passes, so the field can be
            // cleared, while "1a" is dropped and the field keeps its old value.
            DukanTextField(
                item.quantity,
                { if (it.all(Char::isDigit)) onChange(item.copy(quantity = it)) },
                "Quantity",
                modifier = Modifier.weight(1f),
                enabled = enabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // decimalInput lets "12.5", "12.", ".5" and "" through, but turns down "12.345" (three
            // decimals) and "1.2.3".
            DukanTextField(
                item.rate,
                { if (decimalInput(it)) onChange(item.copy(rate = it)) },
                "Rate",
                modifier = Modifier.weight(1f),
                enabled = enabled,
                prefix = "₹",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The expanded flag is stored in the row and changed through onChange, so it is kept
            // with the cart.
            TextButton(onClick = { onChange(item.copy(expanded = !item.expanded)) }, enabled = enabled) { Text(if (item.expanded) "Less" else "More") }
            IconButton(onClick = onRemove, enabled = enabled) { Icon(Icons.Default.Delete, contentDescription = "Remove") }
        }
        if (item.expanded) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DukanTextField(item.company, { onChange(item.copy(company = it)) }, "Company", modifier = Modifier.weight(1f), enabled = enabled)
                DukanTextField(item.batch, { onChange(item.copy(batch = it)) }, "Batch", modifier = Modifier.weight(1f), enabled = enabled)
                // Cut to 10 characters, the length of a yyyy-mm-dd date.
                DukanTextField(item.expiry, { onChange(item.copy(expiry = it.take(10))) }, "Expiry (yyyy-mm-dd)", modifier = Modifier.weight(1f), enabled = enabled)
            }
        }
    }
}

/** The payment method menu (cash, credit, paid some); a pick goes to [onSelect]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MobileBillPaymentChoices(selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // The menu writes its own state; a new pick is handed on once composed, and a new
    // [selected] starts the state again.
    val mode = remember(selected) { mutableStateOf(selected) }
    // Runs after each composition. Once the dropdown writes a mode that differs from selected, it
    // is passed up. When the parent sends that value back as selected, remember(selected) builds a
    // new state holding it, so the two match.
    SideEffect { if (mode.value != selected) onSelect(mode.value) }
    // While disabled, open requests are ignored, so the menu stays shut.
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { if (enabled) expanded.value = it }) {
        // The dropdown is built with the two states and applied to the menu box's scope. It writes
        // its pick into mode.
        BillingPaymentDropdown(expanded, mode)(this)
    }
}

/** Name and phone (or group) of a customer in the billing picker. */
@Composable
internal fun BillingCustomerLabel(mobile: Boolean, customer: CustomerModel) {
    // Extra vertical padding is added only in the mobile design.
    Column(Modifier.fillMaxWidth().padding(vertical = if (mobile) 6.dp else 0.dp)) {
        Text(customer.name, style = MaterialTheme.typography.bodyLarge)
        // Phone and group are joined with " · ". With only one present it shows alone, and with
        // neither there is no second line.
        listOfNotNull(customer.mobileNo, customer.group).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Footer of the billing customer picker: loading, error with retry, load more, or nothing found. */
internal class PickerFooter(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val retry: MutableState<Int>,
    private val more: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val items: MutableState<List<CustomerModel>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Loading comes first, then an error, then Load more, then the empty message. When all
        // pages are in and the list is not empty, nothing is shown.
        when {
            loading.value -> InlineLoadingIndicator(modifier = Modifier.fillMaxWidth())
            // A blank string counts as no error, which matches the empty string the search effect
            // sets on success.
            error.value.isNotBlank() -> Column {
                Text(error.value, color = MaterialTheme.colorScheme.error)
                // retry is a key of the customer search effect, so bumping it runs the same query
                // and page again.
                TextButton(onClick = { retry.value++ }) { Text("Retry") }
            }
            // Loading is raised at once, so the indicator replaces this button before the effect's
            // 250 ms delay ends and a second tap cannot skip a page.
            more.value -> TextButton(onClick = { loading.value = true; page.value++ }) { Text("Load more") }
            // Reached only after loading has ended with no error and no further pages.
            items.value.isEmpty() -> Text("No matching customers.")
        }
    }
}

/** A cart row as the bill request sends it; blank text fields are sent as absent. */
internal fun DraftBillRow.toBillItemModel() = BillItemRequest(
    product = product.id,
    quantity = quantity.toIntOrNull() ?: 0,
    unitPrice = rate.toDoubleOrNull(),
    companyName = company.ifBlank { null },
    batchNumber = batch.ifBlank { null },
    expiryDate = expiry.ifBlank { null },
)

/** The update request for [editing]: same customer, type and number, the edited items and payment; the date only when changed. */
internal fun editableBillRequest(
    editing: BillModel,
    paymentMode: String,
    actualPaid: Double,
    billItems: List<BillItemRequest>,
    billDate: String,
    originalBillDate: String,
) = BillRequest(
    customerId = editing.customerId.orEmpty(),
    billType = editing.billType,
    paymentMode = paymentMode,
    paidAmount = actualPaid,
    items = billItems,
    customerImage = editing.customerImage,
    date = billDate.takeIf { it != originalBillDate },
    billNumber = editing.billNumber,
    notes = editing.notes,
)
