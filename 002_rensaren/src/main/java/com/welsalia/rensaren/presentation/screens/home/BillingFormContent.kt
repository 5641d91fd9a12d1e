/*
 * Draws the bill-creation form as a callable object that is invoked inside a column, with the
 * editable form state handed in by the caller as MutableState holders and a SnapshotStateList
 * cart. Derived values such as subtotal, creditAmount, effectivePaidAmount and canCreateBill also
 * come from the caller, so edits made here write back into caller-owned state and the caller
 * recomputes them on recomposition. Control runs top to bottom: search and pick a customer, tap
 * products into the cart, adjust each line's price and quantity, then choose payment, date and
 * customer image. The create button builds a BillRequest for viewModel.createBill, and on success
 * the form state is reset and onBillOpen receives the new bill id.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.util.CameraManager
import com.welsalia.rensaren.presentation.util.formatCurrency

/** Body of the billing card: customer and product pickers, cart, payment, date, image and the create button. */
internal class BillingFormContent(
    private val screenTitle: String,
    private val screenSubtitle: String,
    private val selectedCustomer: CustomerModel?,
    private val selectedCustomerId: MutableState<String>,
    private val customerSearch: MutableState<String>,
    private val customerLabel: String,
    private val filteredCustomers: List<CustomerModel>,
    private val productSearch: MutableState<String>,
    private val state: BusinessUiState,
    private val filteredProducts: List<ProductModel>,
    private val cart: SnapshotStateList<BillingCartItem>,
    private val isReturn: Boolean,
    private val paymentExpanded: MutableState<Boolean>,
    private val paidAmount: MutableState<String>,
    private val screen: HomeScreen,
    private val isDatePickerVisible: MutableState<Boolean>,
    private val subtotal: Double,
    private val creditAmount: Double,
    private val billType: String,
    private val createButtonText: String,
    private val viewModel: BusinessViewModel,
    private val paymentMode: MutableState<String>,
    private val effectivePaidAmount: Double,
    private val uploadedCustomerImage: MutableState<String?>,
    private val selectedDate: MutableState<String>,
    private val onBillOpen: (String) -> Unit,
    private val canCreateBill: Boolean,
    private val priceLabel: String,
    private val cameraLauncher: CameraManager,
    private val isUploadingImage: MutableState<Boolean>,
) {
    /**
     * The caller runs this as BillingFormContent(...)(this) from a column, and the sections are
     * emitted in the order they should appear on screen.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        AppSectionHeader(title = screenTitle, subtitle = screenSubtitle)
        Spacer(modifier = Modifier.height(14.dp))
        // When a customer is selected, the field shows "name (mobile)", using "No phone" if
        // mobileNo is null; otherwise it shows the raw search text.
        val currentCustomer = selectedCustomer
        val customerText: String = if (currentCustomer != null) {
            "${currentCustomer.name} (${currentCustomer.mobileNo ?: "No phone"})"
        } else {
            customerSearch.value
        }
        DukanTextField(
            value = customerText,
            onValueChange = remember(selectedCustomerId, customerSearch) {
                { value: String ->
                    selectedCustomerId.value = ""
                    customerSearch.value = value
                    Unit
                }
            },
            label = customerLabel,
            leadingIcon = Icons.Default.Search
        )
        // A blank id means no customer is chosen, and only then are the filtered suggestions
        // listed. Each row's subtitle joins the non-null mobile number and state with a middle
        // dot; if both are null, the subtitle is an empty string.
        if (selectedCustomerId.value.isBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            filteredCustomers.forEach { customer ->
                val subtitle: String = listOfNotNull(
                    customer.mobileNo,
                    customer.state
                ).joinToString(separator = " \u00b7 ")
                // Choosing a row stores the customer id and empties the search, which switches the
                // text field above to the selected-customer display.
                AppListRow(title = customer.name, subtitle = subtitle, leadingIcon = Icons.Default.Groups, onClick = remember(selectedCustomerId, customer, customerSearch) {
                    {
                        selectedCustomerId.value = customer.id
                        customerSearch.value = ""
                    }
                })
                Spacer(modifier = Modifier.height(6.dp))
            }
        }
        // This only shows a message; whether creation is allowed is decided solely by
        // canCreateBill, which the caller computes.
        if (selectedCustomer != null && selectedCustomer.state.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = "Selected customer has no state. Add state in customer profile before billing.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(14.dp))
        DukanTextField(value = productSearch.value, onValueChange = remember(productSearch) {
            { value: String ->
                productSearch.value = value
                Unit
            }
        }, label = "Search product", leadingIcon = Icons.Default.Search)
        Spacer(modifier = Modifier.height(10.dp))
        // The empty state appears only when the whole product list is empty. If products exist but
        // the filter matches none, this section shows nothing.
        if (state.products.isEmpty()) {
            EmptyState(title = "No products available", subtitle = "Add products first, then billing will show them here.", icon = Icons.Default.Inventory2)
        } else {
            filteredProducts.forEach { product ->
                val salePrice = product.salePrice
                // A sale price of zero or less counts as unset, so the "Sell" figure falls back to
                // MRP. For example, salePrice 0 and mrp 120 show "Sell" as 120.
                val sellPrice = if (salePrice > 0.0) salePrice else null
                val subtitle: String = "MRP ${formatCurrency(product.mrp)} \u00b7 Sell ${formatCurrency(sellPrice ?: product.mrp)} \u00b7 Buy ${formatCurrency(product.costPrice)}"
                AppListRow(title = product.name, subtitle = subtitle, leadingIcon = Icons.Default.Inventory2, supportingText = "Stock ${product.stock}", onClick = remember(cart, product, billType, productSearch) {
                    {
                        // Products are matched by id, so tapping a product already in the cart
                        // adds one to its quantity instead of creating a second line.
                        val existing = cart.firstOrNull { it.product.id == product.id }
                        if (existing != null) {
                            cart[cart.indexOf(existing)] = existing.copy(quantity = existing.quantity + 1)
                        } else {
                            // Purchases and returns start at cost price, sales at sale price
                            val defaultPrice = when (billType) {
                                "purchase" -> {
                                    // A cost price of zero or less falls back to product.price.
                                    // For example, costPrice 0 and price 50 start the line at 50.
                                    val costPrice = product.costPrice
                                    if (costPrice > 0.0) costPrice else product.price
                                }
                                "purchase_return" -> {
                                    val costPrice = product.costPrice
                                    if (costPrice > 0.0) costPrice else product.price
                                }
                                "sale_return" -> {
                                    val costPrice = product.costPrice
                                    if (costPrice > 0.0) costPrice else product.price
                                }
                                else -> {
                                    // This branch covers every bill type not listed above. A
                                    // non-positive sale price falls back to MRP.
                                    val productSalePrice = product.salePrice
                                    if (productSalePrice > 0.0) productSalePrice else product.mrp
                                }
                            }
                            // The price is kept as text so the cart card can edit it freely. A
                            // Double becomes, for example, "50.0".
                            cart.add(BillingCartItem(product = product, quantity = 1, unitPrice = defaultPrice.toString()))
                        }
                        // Clearing the product search after each tap resets the product filter
                        // text.
                        productSearch.value = ""
                        Unit
                    }
                })
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
        if (cart.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "Selected Products", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // The click handlers capture index and line from this composition pass. Replacing an
            // element of the snapshot list triggers a recomposition that rebuilds them with fresh
            // values.
            cart.forEachIndexed { index, line ->
                AppSurfaceCard {
                    Text(
                        text = line.product.name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The price text is stored exactly as typed, and nothing here validates it.
                    // Non-numeric text is treated as 0 in the line total and sent as null in the
                    // request.
                    DukanTextField(
                        value = line.unitPrice,
                        onValueChange = { cart[index] = line.copy(unitPrice = it) },
                        label = priceLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Text(
                        text = "Stock: ${line.product.stock}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // At quantity 1, the minus button removes the line instead of reaching
                        // zero, so the buttons never leave a line with quantity below 1.
                        TextButton(
                            onClick = {
                                if (line.quantity > 1) cart[index] = line.copy(quantity = line.quantity - 1)
                                else cart.removeAt(index)
                            }
                        ) { Text("-") }
                        Text(text = line.quantity.toString())
                        TextButton(
                            onClick = {
                                cart[index] = line.copy(quantity = line.quantity + 1)
                            }
                        ) { Text("+") }
                    }
                    // The line total is the parsed price times the quantity, with unparsable text
                    // counting as 0. For example, "12.5" with quantity 3 shows 37.5.
                    Text(
                        text = "Total: ${formatCurrency((line.unitPrice.toDoubleOrNull() ?: 0.0) * line.quantity)}",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The payment picker is hidden for returns because the request forces the payment mode to
        // credit when isReturn is true.
        if (!isReturn) {
            // The requested expanded value is ignored; every change request simply flips the
            // current state.
            ExposedDropdownMenuBox(expanded = paymentExpanded.value, onExpandedChange = remember(paymentExpanded) {
                { _: Boolean ->
                    paymentExpanded.value = !paymentExpanded.value
                    Unit
                }
            }) {
                BillingPaymentDropdown(paymentExpanded, paymentMode)(this)
            }
        }
        // A paid amount is only entered in mixed mode. The value actually sent is
        // effectivePaidAmount, which the caller derives.
        if (!isReturn && paymentMode.value == "mixed") {
            Spacer(modifier = Modifier.height(10.dp))
            DukanTextField(value = paidAmount.value, onValueChange = remember(paidAmount) {
                { value: String ->
                    paidAmount.value = value
                    Unit
                }
            }, label = "Paid amount", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Tapping the date field only raises isDatePickerVisible; showing the picker and writing
        // selectedDate are left to the caller.
        screen.DateDisplayField(label = "Date", value = selectedDate.value, onClick = remember(isDatePickerVisible) {
            {
                isDatePickerVisible.value = true
                Unit
            }
        }, modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.CameraAlt, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = if (uploadedCustomerImage.value != null) "Customer Image Attached" else "Capture Customer Image", style = MaterialTheme.typography.bodyMedium)
            }
            // The button is disabled while isUploadingImage is true, which blocks a second capture
            // from starting during an upload. CameraButtonContent shows the current upload or
            // attachment state.
            TextButton(onClick = remember(cameraLauncher) {
                {
                    cameraLauncher.launch()
                    Unit
                }
            }, enabled = !isUploadingImage.value) {
                CameraButtonContent(isUploadingImage, uploadedCustomerImage).invoke(this)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = "Total: ${formatCurrency(subtotal)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The credit line appears only when creditAmount is positive, and its label depends on the
        // bill type. Any type other than the two return types is labelled "Credit".
        if (creditAmount > 0.0) {
            Text(text = when (billType) {
                "sale_return" -> "Return credit: ${formatCurrency(creditAmount)}"
                "purchase_return" -> "Receivable: ${formatCurrency(creditAmount)}"
                else -> "Credit: ${formatCurrency(creditAmount)}"
            }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The remember keys include plain values such as billType, isReturn and
        // effectivePaidAmount, so the lambda is rebuilt when they change. Without those keys it
        // would keep stale captured values.
        PrimaryButton(text = createButtonText, onClick = remember(viewModel, selectedCustomerId, billType, isReturn, paymentMode, effectivePaidAmount, cart, uploadedCustomerImage, selectedDate, customerSearch, productSearch, paidAmount, onBillOpen) {
            {
                // The customer id is read from the state holder when the button is clicked, not
                // when the lambda is built.
                val customerId = selectedCustomerId.value
                // Returns are always settled on credit
                val billPaymentMode = if (isReturn) "credit" else paymentMode.value
                val items = cart.map {
                    // If the price text does not parse, unitPrice is sent as null rather than
                    // 0.
                    BillItemRequest(product = it.product.id, quantity = it.quantity, unitPrice = it.unitPrice.toDoubleOrNull())
                }
                // While state.isSaving is true the button shows loading. On success, only the
                // customer, searches, paid amount, image and cart are reset; paymentMode and
                // selectedDate carry over to the next bill.
                viewModel.createBill(
                    request = BillRequest(
                        customerId = customerId,
                        billType = billType,
                        paymentMode = billPaymentMode,
                        paidAmount = effectivePaidAmount,
                        items = items,
                        customerImage = uploadedCustomerImage.value,
                        date = selectedDate.value
                    ),
                    onSuccess = { bill ->
                        selectedCustomerId.value = ""
                        customerSearch.value = ""
                        productSearch.value = ""
                        paidAmount.value = ""
                        uploadedCustomerImage.value = null
                        cart.clear()
                        onBillOpen(bill.id)
                        Unit
                    }
                )
                // The click handler returns Unit explicitly, matching the other handlers in this
                // form.
                Unit
            }
        }, isLoading = state.isSaving, enabled = canCreateBill)
    }
}
