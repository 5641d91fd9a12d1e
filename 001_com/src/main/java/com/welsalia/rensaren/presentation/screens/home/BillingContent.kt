package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.Composable
import com.welsalia.rensaren.presentation.screens.business.BillingEditor
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

/** The module of each bill kind, so the editor's kind switch opens that module. */
private val billModules = mapOf(
    "sale" to HomeModule.BILLING,
    "purchase" to HomeModule.PURCHASE_BILL,
    "sale_return" to HomeModule.SALE_RETURN,
    "purchase_return" to HomeModule.PURCHASE_RETURN,
)

/** A billing module: the bill editor for [billType]; the saved bill opens through [onBillSelected]. */
@Composable
internal fun HomeScreen.BillingContent(
    state: BusinessUiState,
    businessViewModel: BusinessViewModel,
    billType: String,
    onBillSelected: (String) -> Unit,
    openModule: (HomeModule) -> Unit,
) {
    BillingEditor(
        state = state,
        viewModel = businessViewModel,
        billType = billType,
        onBillTypeChange = { type -> billModules[type]?.let(openModule) },
        onBillOpen = onBillSelected,
    )
}
