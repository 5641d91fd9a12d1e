/*
 * Builds one billing-form card for a lazy list by holding every input of BillingFormContent and
 * handing it through on each invoke. The MutableState fields are holders shared with the caller,
 * so edits made inside the form reach the caller's state directly. The plain values, such as
 * subtotal, creditAmount, canCreateBill and the filtered lists, are fixed when the object is
 * built, so the caller must build a new instance for the card to show changed values.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.util.CameraManager

/**
 * Carries no logic of its own: every field is only read once, when invoke forwards it, and
 * homeScreen is the one field passed under a different parameter name, screen.
 */
private class BillingItemContent(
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
    private val homeScreen: HomeScreen,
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
    private val isUploadingImage: MutableState<Boolean>
) {
    /**
     * Wraps the form in AppSurfaceCard and builds a fresh BillingFormContent on every
     * recomposition, then calls it at once with the `this` that is in scope inside the card's
     * content lambda. The itemScope argument is not passed on.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The card supplies the outer surface, so the form drawn inside it sits on that surface.
        AppSurfaceCard {
            // Each argument is passed straight through under its own name, so a parameter added to
            // BillingFormContent also needs a matching constructor field here.
            BillingFormContent(
                screenTitle = screenTitle,
                screenSubtitle = screenSubtitle,
                selectedCustomer = selectedCustomer,
                selectedCustomerId = selectedCustomerId,
                customerSearch = customerSearch,
                customerLabel = customerLabel,
                filteredCustomers = filteredCustomers,
                productSearch = productSearch,
                state = state,
                filteredProducts = filteredProducts,
                cart = cart,
                isReturn = isReturn,
                paymentExpanded = paymentExpanded,
                paidAmount = paidAmount,
                screen = homeScreen,
                isDatePickerVisible = isDatePickerVisible,
                subtotal = subtotal,
                creditAmount = creditAmount,
                billType = billType,
                createButtonText = createButtonText,
                viewModel = viewModel,
                paymentMode = paymentMode,
                effectivePaidAmount = effectivePaidAmount,
                uploadedCustomerImage = uploadedCustomerImage,
                selectedDate = selectedDate,
                onBillOpen = onBillOpen,
                canCreateBill = canCreateBill,
                priceLabel = priceLabel,
                cameraLauncher = cameraLauncher,
                isUploadingImage = isUploadingImage
            )(this)
        }
    }
}
