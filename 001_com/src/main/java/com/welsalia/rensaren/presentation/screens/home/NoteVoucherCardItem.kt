package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs

/**
 * Lazy-list item that passes every field unchanged to NoteVoucherFormColumn inside an
 * AppSurfaceCard. The MutableState fields are shared references, so edits made in the body reach
 * the caller's state. Plain values such as selectedCustomer, filteredCustomers and state are fixed
 * when the item is built, so showing changed ones needs a new instance.
 */
internal class NoteVoucherCardItem(
    private val title: String,
    private val subtitle: String,
    private val selectedCustomer: CustomerModel?,
    private val selectedCustomerIdState: MutableState<String>,
    private val customerSearchState: MutableState<String>,
    private val filteredCustomers: List<CustomerModel>,
    private val amountState: MutableState<String>,
    private val homeScreen: HomeScreen,
    private val noteState: MutableState<String>,
    private val isDatePickerVisibleState: MutableState<Boolean>,
    private val actionPrefs: SharedPrefs,
    private val state: BusinessUiState,
    private val actionText: String,
    private val viewModel: BusinessViewModel,
    private val entryType: String,
    private val selectedDateState: MutableState<String>,
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        AppSurfaceCard {
            NoteVoucherFormColumn(
                title,
                subtitle,
                selectedCustomer,
                selectedCustomerIdState,
                customerSearchState,
                filteredCustomers,
                amountState,
                homeScreen,
                noteState,
                isDatePickerVisibleState,
                actionPrefs,
                state,
                actionText,
                viewModel,
                entryType,
                selectedDateState,
                navigator,
            )(this)
        }
    }
}
