package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.CustomerDetailScreen

/**
 * Function object for openCustomerProfile that holds the navigation state, so callers only pass
 * the customer id as p1.
 */
internal class OpenCustomerProfileRef(
    private val navigator: Navigator,
    private val homeScreen: HomeScreen,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val businessViewModel: BusinessViewModel,
    private val statementReturnCustomerId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        openCustomerProfile(
            navigator,
            homeScreen,
            moduleHistory,
            businessViewModel,
            statementReturnCustomerId,
            p1,
        )
    }
}

/**
 * Opens the customer's profile over the home screen (only while it is on top). The statement open
 * now, if any, is remembered in statementReturnCustomerId; a save on the profile refreshes the
 * lists and that statement.
 */
internal fun openCustomerProfile(
    navigator: Navigator,
    homeScreen: HomeScreen,
    moduleHistory: SnapshotStateList<HomeModule>,
    businessViewModel: BusinessViewModel,
    statementReturnCustomerId: MutableState<String?>,
    customerId: String,
) {
    if (navigator.lastItem != homeScreen) return
    statementReturnCustomerId.value =
        if (moduleHistory.lastOrNull() == HomeModule.REPORTS) businessViewModel.uiState.value.selectedLedgerCustomerId else null
    navigator.push(
        CustomerDetailScreen(customerId) {
            businessViewModel.refresh()
            statementReturnCustomerId.value?.let(businessViewModel::loadCustomerLedger)
        },
    )
}
