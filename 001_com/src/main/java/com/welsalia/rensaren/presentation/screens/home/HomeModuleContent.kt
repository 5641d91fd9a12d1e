/*
 * Chooses and renders the composable body for each HomeModule of the home screen, and ties each
 * body's callbacks to navigator pushes, view model calls or writes to shared mutable state.
 * HomeModuleContent receives all of its dependencies through its constructor, and its invoke
 * operator is called with the module to show. The MutableState fields are passed in from outside,
 * so a write here, such as marking a product for deletion or setting a customer id to return to,
 * is seen by every other reader of that state. The REPORTS and CUSTOMERS flows share
 * statementReturnCustomerId: opening an entry from a statement stores the customer id, and the
 * next time REPORTS is composed it reopens that customer's ledger.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.presentation.screens.business.LedgerEntryDetailScreen
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.business.BillDetailScreen
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.ManagementListContent
import com.welsalia.rensaren.presentation.screens.business.ProductFormScreen
import com.welsalia.rensaren.presentation.screens.defaulter.AddDefaulterScreen
import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailScreen
import com.welsalia.rensaren.presentation.screens.search.SearchScreen
import com.welsalia.rensaren.presentation.screens.sessions.SessionsScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyType
import com.welsalia.rensaren.presentation.screens.staff.SalaryRecordsContent
import com.welsalia.rensaren.presentation.screens.staff.StaffAccessContent
import com.welsalia.rensaren.presentation.screens.subscriptions.SubscriptionsScreen
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The business and home states are held as State objects rather than plain values, so every branch
 * reads the current value during composition and recomposes when it changes. pendingDeleteProduct,
 * showApprovalDialog, logoSaving and statementReturnCustomerId are written here but may also be
 * read elsewhere.
 */
internal class HomeModuleContent(
    private val screen: HomeScreen,
    private val sharedPrefs: SharedPrefs,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val businessViewModel: BusinessViewModel,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val navigator: Navigator,
    private val customerListStateHolder: SaveableStateHolder,
    private val isUserVerified: Boolean,
    private val statementReturnCustomerId: MutableState<String?>,
    private val homeViewModel: HomeViewModel,
    private val reportStateHolder: SaveableStateHolder,
    private val authRepository: AuthRepository,
    private val businessState: State<BusinessUiState>,
    private val homeState: State<HomeUiState>,
    private val pendingDeleteProduct: MutableState<ProductModel?>,
    private val showApprovalDialog: MutableState<Boolean>,
    private val logoSaving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, module: HomeModule) {
        when (module) {
            // The openModule lambda forwards to HomeScreen.openModule with the same six arguments
            // that the VOUCHERS and BILLING branches use. The drawer is opened inside a coroutine
            // launched on scope, not inline in the click handler.
            HomeModule.DASHBOARD -> screen.DashboardContent(
                state = businessState.value,
                homeState = homeState.value,
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> HomeScreen.openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
                onSearchClick = remember(navigator) { { navigator.push(SearchScreen()) } },
                onSessionsClick = remember(navigator) { { navigator.push(SessionsScreen()) } },
                onDrawerClick = remember(scope, drawerState) { { scope.launch { openDrawer(drawerState) } } },
                onRefreshClick = remember(businessViewModel) { RefreshBusinessAction(businessViewModel) },
            )
            // Logout runs in a coroutine on scope. Logo upload progress is only written to the
            // shared logoSaving flag, for whoever reads that flag to react to.
            HomeModule.PROFILE -> screen.ProfileContent(
                sharedPrefs = sharedPrefs,
                onLogoSaving = remember { { saving: Boolean -> logoSaving.value = saving } },
                onSubscriptions = remember(navigator) { { navigator.push(SubscriptionsScreen()) } },
                onTerms = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.TERMS)) } },
                onPrivacy = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.PRIVACY)) } },
                onDisclaimer = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.DISCLAIMER)) } },
                onAbout = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.ABOUT)) } },
                onContact = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.CONTACT)) } },
                onLogout = remember(scope, authRepository) { { scope.launch { logout(authRepository) } } },
            )
            // The list passes the products from the current business state. Both add and edit open
            // ProductFormScreen with an onSaved callback that refreshes the view model, so a saved
            // product shows up after the reload.
            HomeModule.PRODUCTS -> {
                // onProductDelete does not delete anything itself; it only stores the product,
                // which makes the dialog below appear. Confirm deletes by id and then clears the
                // field, while cancel or dismiss only clears it. In every case the dialog closes
                // because pendingDeleteProduct goes back to null.
                ManagementListContent(
                    false,
                    businessState.value.products,
                    onAdd = remember(navigator, businessViewModel) {
                        { navigator.push(ProductFormScreen(onSaved = { businessViewModel.refresh() })) }
                    },
                    onProductEdit = remember(navigator, businessViewModel) {
                        { product: ProductModel -> navigator.push(ProductFormScreen(product, { businessViewModel.refresh() })) }
                    },
                    onProductDelete = remember { { product: ProductModel -> pendingDeleteProduct.value = product } },
                )
                // A delete asks first; the view model refreshes after it, which reloads the list.
                pendingDeleteProduct.value?.let { product ->
                    AlertDialog(
                        onDismissRequest = { pendingDeleteProduct.value = null },
                        confirmButton = { TextButton(onClick = { businessViewModel.deleteProduct(product.id); pendingDeleteProduct.value = null }) { Text("Delete") } },
                        dismissButton = { TextButton(onClick = { pendingDeleteProduct.value = null }) { Text("Cancel") } },
                        title = { Text("Delete product?") },
                        text = { Text("${product.name} will be deleted. This cannot be undone.") },
                    )
                }
            }
            // The open and pay callbacks both push the detail screen for the defaulter's id.
            HomeModule.DEFAULTERS -> screen.DefaultersContent(
                homeState.value,
                onQueryChange = remember(homeViewModel) { homeViewModel::searchDefaulters },
                onOpen = remember(navigator) { { defaulter: DefaulterModel -> navigator.push(DefaulterDetailScreen(defaulter.id)) } },
                onPay = remember(navigator) { { defaulter: DefaulterModel -> navigator.push(DefaulterDetailScreen(defaulter.id)) } },
                onRefresh = remember(homeViewModel) { homeViewModel::refresh },
                onExport = remember(homeViewModel) { homeViewModel::exportDefaultersCsv },
                onSelectTab = remember(homeViewModel) { SelectTabRef(homeViewModel) },
                onLoadMore = remember(homeViewModel) { LoadMoreRef(homeViewModel) },
                onAdd = remember(navigator) { { navigator.push(AddDefaulterScreen()) } },
            )
            // Staff access is rendered without any state or callbacks from this class.
            HomeModule.STAFF_ACCESS -> StaffAccessContent()
            HomeModule.REPORTS -> {
                // Coming back from a screen opened on a statement shows that statement again.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs once each time the REPORTS branch enters
                    // composition. The id is cleared before the load, so it is used only once. For
                    // example, after returning from an entry of customer "c1" with no ledger
                    // customer selected, it calls loadCustomerLedger("c1"); if a customer is
                    // already selected, it leaves that selection alone.
                    statementReturnCustomerId.value?.let { customerId ->
                        statementReturnCustomerId.value = null
                        if (businessState.value.selectedLedgerCustomerId == null) businessViewModel.loadCustomerLedger(customerId)
                    }
                }
                screen.ReportsContent(
                    state = businessState.value,
                    businessViewModel = businessViewModel,
                    isUserVerified = isUserVerified,
                    onRequestApproval = remember { { showApprovalDialog.value = true } },
                    onOpenCustomerStatement = remember(navigator, screen, statementReturnCustomerId, moduleHistory, businessViewModel) {
                        { customerId: String ->
                            openCustomerProfile(navigator, screen, moduleHistory, businessViewModel, statementReturnCustomerId, customerId)
                        }
                    },
                    onRefresh = remember(businessViewModel) { { businessViewModel.refresh() } },
                    onCustomerLedgerEntrySelected = remember(navigator, screen, statementReturnCustomerId, sharedPrefs) {
                        { customerId: String, entry: CustomerLedgerEntryModel ->
                            // Only react while the home screen is on top of the stack
                            if (navigator.lastItem == screen) {
                                // The customer id is stored before the push so that, when the user
                                // pops back to home, the REPORTS effect above can reopen this
                                // statement.
                                statementReturnCustomerId.value = customerId
                                // A blank bill id is treated the same as having no bill.
                                val billId = entry.bill?.id?.takeIf { it.isNotBlank() }
                                // The bill screen opens only if all three conditions hold. For
                                // example, an entry with bill id "b7" and type "sale" opens
                                // BillDetailScreen("b7") for a user with "bills.view". The same
                                // entry with type "bill_receipt", or a user without that
                                // permission, opens the ledger entry detail instead.
                                if (billId != null && sharedPrefs.can("bills.view") &&
                                    entry.type !in listOf("bill_receipt", "bill_payment")
                                ) {
                                    navigator.push(BillDetailScreen(billId))
                                } else {
                                    navigator.push(LedgerEntryDetailScreen(customerId, entry.id))
                                }
                            }
                        }
                    },
                )
            }
            // The "customers" key in customerListStateHolder keeps the list's saved UI state when
            // the user switches to another module and comes back. A new CustomerListContent is
            // built on each composition and invoked at once.
            HomeModule.CUSTOMERS -> customerListStateHolder.SaveableStateProvider("customers") {
                CustomerListContent(navigator, businessViewModel, screen, moduleHistory, statementReturnCustomerId, businessState)()
            }
            // These three modules take only the current business state and the view model, and
            // handle their own actions through the view model.
            HomeModule.DEMAND -> screen.DemandContent(businessState.value, businessViewModel)
            HomeModule.EXPENSES -> screen.ExpensesContent(businessState.value, businessViewModel)
            HomeModule.SALARY_RECORDS -> SalaryRecordsContent(businessState.value, businessViewModel)
            // Works like the customers branch, with state saved under "reports-center" in a
            // separate holder.
            HomeModule.REPORT_CENTER -> reportStateHolder.SaveableStateProvider("reports-center") {
                ReportsTabContent(navigator, screen, sharedPrefs, businessViewModel, moduleHistory)()
            }
            // Vouchers only needs a way to switch modules, built the same way as in the dashboard
            // branch.
            HomeModule.VOUCHERS -> screen.VouchersContent(
                remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> HomeScreen.openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                }
            )
            // Four modules share one billing screen and differ only in the bill type string.
            // BILLING falls to the else case and becomes "sale".
            HomeModule.BILLING, HomeModule.PURCHASE_BILL, HomeModule.SALE_RETURN, HomeModule.PURCHASE_RETURN -> screen.BillingContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                billType = when (module) {
                    HomeModule.PURCHASE_BILL -> "purchase"
                    HomeModule.SALE_RETURN -> "sale_return"
                    HomeModule.PURCHASE_RETURN -> "purchase_return"
                    else -> "sale"
                },
                onBillSelected = remember(navigator) { { billId: String -> navigator.push(BillDetailScreen(billId)) } },
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> HomeScreen.openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
            )
            // Credit and debit notes share NoteVoucherContent. They differ only in the entry type
            // and the texts shown.
            HomeModule.CREDIT_NOTE -> screen.NoteVoucherContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                entryType = "credit_note",
                title = "Credit Note",
                subtitle = "Assign credit to customer and reduce the amount they owe",
                submitText = "Create Credit Note",
            )
            HomeModule.DEBIT_NOTE -> screen.NoteVoucherContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                entryType = "debit_note",
                title = "Debit Note",
                subtitle = "Add debit to customer and increase the amount to collect",
                submitText = "Create Debit Note",
            )
            // Day book entries open details only while the home screen is on top of the stack.
            HomeModule.DAY_BOOK -> screen.DayBookContent(
                businessState.value,
                businessViewModel,
                remember(navigator, screen, sharedPrefs) {
                    { entry: DayBookEntryModel ->
                        // Only react while the home screen is on top of the stack
                        if (navigator.lastItem == screen) {
                            // An entry whose source is "bill" opens as a bill, using the entry's
                            // own id as the bill id, but only for users with "bills.view".
                            if (entry.source == "bill" && sharedPrefs.can("bills.view")) {
                                navigator.push(BillDetailScreen(entry.id))
                            } else {
                                // In every other case an entry opens only if it has a customer id;
                                // a non-bill entry without one does nothing when tapped.
                                entry.customerId?.let { navigator.push(LedgerEntryDetailScreen(it, entry.id)) }
                            }
                        }
                    }
                },
            )
        }
    }

}
