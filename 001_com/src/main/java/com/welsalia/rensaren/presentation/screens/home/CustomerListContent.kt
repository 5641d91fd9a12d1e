/*
 * Supplies the customer list for the home screen's customers module, wiring
 * ManagementListContent's add, edit, open and profile callbacks to navigation and
 * BusinessViewModel. Each callback is remembered against the shared objects it captures, so
 * recomposition reuses the same lambda. Edit, ledger and profile actions act only while homeScreen
 * is on top of navigator. The ledger action also requires the last moduleHistory entry to be
 * CUSTOMERS, and it pushes REPORTS onto that history.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.CustomerFormScreen
import com.welsalia.rensaren.presentation.screens.business.ManagementListContent

internal class CustomerListContent(
    private val navigator: Navigator,
    private val businessViewModel: BusinessViewModel,
    private val homeScreen: HomeScreen,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val statementReturnCustomerId: MutableState<String?>,
    private val businessState: State<BusinessUiState>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes this composable recompose when businessState's customer
        // list changes; the list is handed on as refreshKey.
        val customers = businessState.value.customers
        // Adding has no top-of-stack check; the form gets businessViewModel.refresh as its
        // callback.
        val onAddCustomer: () -> Unit = remember(navigator, businessViewModel) {
            { navigator.push(CustomerFormScreen { businessViewModel.refresh() }) }
        }
        // If a form is already pushed, lastItem is no longer homeScreen, so a second tap pushes
        // nothing.
        val onEditCustomer: (CustomerModel) -> Unit = remember(navigator, homeScreen, businessViewModel) {
            { customer -> if (navigator.lastItem == homeScreen) navigator.push(CustomerFormScreen(customer.id, onSaved = { businessViewModel.refresh() })) }
        }
        val onViewLedger: (CustomerModel) -> Unit = remember(navigator, homeScreen, moduleHistory, businessViewModel) {
            { customer ->
                if (navigator.lastItem == homeScreen && moduleHistory.lastOrNull() == HomeModule.CUSTOMERS) {
                    // The old selection is cleared before REPORTS is recorded and this customer's
                    // ledger loads; openCustomerProfile reads selectedLedgerCustomerId when
                    // REPORTS is last.
                    businessViewModel.clearSelectedLedger()
                    moduleHistory.add(HomeModule.REPORTS)
                    businessViewModel.loadCustomerLedger(customer.id)
                }
            }
        }
        // openCustomerProfile stores the statement open now, so a save on the profile reloads it.
        val onOpenProfile: (CustomerModel) -> Unit = remember(
            navigator,
            homeScreen,
            statementReturnCustomerId,
            moduleHistory,
            businessViewModel,
        ) {
            { customer ->
                openCustomerProfile(
                    navigator,
                    homeScreen,
                    moduleHistory,
                    businessViewModel,
                    statementReturnCustomerId,
                    customer.id,
                )
            }
        }
        // The true is passed positionally as the first parameter; tapping a customer opens the
        // ledger, and edit and profile have their own callbacks.
        ManagementListContent(
            true,
            refreshKey = customers,
            onAdd = onAddCustomer,
            onCustomerEdit = onEditCustomer,
            onCustomerOpen = onViewLedger,
            onCustomerProfile = onOpenProfile,
        )
    }
}
