package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.business.BillDetailScreen
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.LedgerEntryDetailScreen
import com.welsalia.rensaren.presentation.screens.business.ManagementListContent
import com.welsalia.rensaren.presentation.screens.business.ProductFormScreen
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
 * Renders the body of one HomeModule from state and callbacks owned by the home screen. The
 * MutableState fields are written here and read by the caller.
 */
private class HomeModuleContent(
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
        // Callbacks are wrapped in remember, keyed on what they capture, so children get the same
        // lambda across recompositions. A new one is built only when a key changes. Keyless
        // remembers capture only this instance's MutableState fields.
        when (module) {
            HomeModule.DASHBOARD -> screen.DashboardContent(
                state = businessState.value,
                homeState = homeState.value,
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
                onSearchClick = remember(navigator) { { navigator.push(SearchScreen()) } },
                onSessionsClick = remember(navigator) { { navigator.push(SessionsScreen()) } },
                onDrawerClick = remember(scope, drawerState) { { scope.launch { drawerState.open() } } },
                onRefreshClick = remember(businessViewModel) { { businessViewModel.refresh() } },
            )
            HomeModule.PRODUCTS -> ManagementListContent(
                false,
                businessState.value.products,
                onAdd = remember(navigator, businessViewModel) {
                    { navigator.push(ProductFormScreen(onSaved = { businessViewModel.refresh() })) }
                },
                onEdit = remember(navigator, businessViewModel) {
                    { product: ProductModel -> navigator.push(ProductFormScreen(product, { businessViewModel.refresh() })) }
                },
                onDelete = remember { { product: ProductModel -> pendingDeleteProduct.value = product } },
            )
            HomeModule.VOUCHERS -> screen.VouchersContent(
                remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                }
            )
            HomeModule.DAY_BOOK -> screen.DayBookContent(
                businessState.value,
                businessViewModel,
                remember(navigator, screen, sharedPrefs) {
                    { entry: DayBookEntryModel ->
                        // Only react while the home screen is on top of the stack
                        if (navigator.lastItem == screen) {
                            // Bill-sourced entries open the bill only with "bills.view". Without
                            // it they take the ledger path like any other entry.
                            if (entry.source == "bill" && sharedPrefs.can("bills.view")) {
                                navigator.push(BillDetailScreen(entry.id))
                            } else {
                                // Entries with no customer id push nothing, so the tap has no
                                // effect.
                                entry.customerId?.let { navigator.push(LedgerEntryDetailScreen(it, entry.id)) }
                            }
                        }
                    }
                },
            )
            // Sale, purchase, sale return and purchase return share BillingContent. They differ
            // only in the billType string: "sale", "purchase", "sale_return", "purchase_return".
            HomeModule.BILLING -> screen.BillingContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                billType = "sale",
                onBillSelected = remember(navigator) { { billId: String -> navigator.push(BillDetailScreen(billId)) } },
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
            )
            HomeModule.PURCHASE_BILL -> screen.BillingContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                billType = "purchase",
                onBillSelected = remember(navigator) { { billId: String -> navigator.push(BillDetailScreen(billId)) } },
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
            )
            // Credit and debit notes share NoteVoucherContent. entryType "credit_note" or
            // "debit_note" picks the kind, and the remaining strings are display text only.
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
            HomeModule.SALE_RETURN -> screen.BillingContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                billType = "sale_return",
                onBillSelected = remember(navigator) { { billId: String -> navigator.push(BillDetailScreen(billId)) } },
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
            )
            HomeModule.PURCHASE_RETURN -> screen.BillingContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                billType = "purchase_return",
                onBillSelected = remember(navigator) { { billId: String -> navigator.push(BillDetailScreen(billId)) } },
                openModule = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                    { target: HomeModule -> openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                },
            )
            HomeModule.DEMAND -> screen.DemandContent(businessState.value, businessViewModel)
            // The fixed key "customers" ties the customer list's saved UI state to this holder.
            // Leaving the module and coming back restores it. Changing the key drops what was
            // saved.
            HomeModule.CUSTOMERS -> customerListStateHolder.SaveableStateProvider("customers") {
                customersContent(navigator, businessViewModel, screen, moduleHistory, statementReturnCustomerId, businessState)
            }
            HomeModule.EXPENSES -> screen.ExpensesContent(businessState.value, businessViewModel)
            HomeModule.REPORTS -> screen.ReportsContent(
                state = businessState.value,
                businessViewModel = businessViewModel,
                isUserVerified = isUserVerified,
                onRequestApproval = remember { { showApprovalDialog.value = true } },
                onOpenCustomerStatement = remember(navigator, screen, statementReturnCustomerId, moduleHistory, businessViewModel) {
                    { customerId: String ->
                        openCustomerStatement(navigator, screen, moduleHistory, businessViewModel, statementReturnCustomerId, customerId)
                    }
                },
                onRefresh = remember(homeViewModel) { { homeViewModel.refresh() } },
                onCustomerLedgerEntrySelected = remember(navigator, screen, statementReturnCustomerId, sharedPrefs) {
                    { customerId: String, entry: CustomerLedgerEntryModel ->
                        // Only react while the home screen is on top of the stack
                        if (navigator.lastItem == screen) {
                            // The customer is stored before either screen is pushed, so it is set
                            // whichever detail screen opens.
                            statementReturnCustomerId.value = customerId
                            // A blank bill id counts as no bill, so such entries fall through to
                            // the ledger entry detail.
                            val billId = entry.bill?.id?.takeIf { it.isNotBlank() }
                            // A bill entry opens the bill only if its bill id is non-blank, the
                            // user has "bills.view", and it is not a "bill_receipt" or
                            // "bill_payment". Receipts and payments against a bill, and everything
                            // else, open the ledger entry detail for that customer instead.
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
            // Same pattern as customers, under its own holder and key "reports-center". The key
            // must stay stable for the state to come back.
            HomeModule.REPORT_CENTER -> reportStateHolder.SaveableStateProvider("reports-center") {
                reportCenterContent(navigator, screen, sharedPrefs, businessViewModel, moduleHistory)
            }
            HomeModule.SALARY_RECORDS -> SalaryRecordsContent(businessState.value, businessViewModel)
            HomeModule.STAFF_ACCESS -> StaffAccessContent()
            HomeModule.PROFILE -> screen.ProfileContent(
                sharedPrefs = sharedPrefs,
                onLogoSaving = remember { { saving: Boolean -> logoSaving.value = saving } },
                onSubscriptions = remember(navigator) { { navigator.push(SubscriptionsScreen()) } },
                onTerms = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.TERMS)) } },
                onPrivacy = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.PRIVACY)) } },
                onDisclaimer = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.DISCLAIMER)) } },
                onAbout = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.ABOUT)) } },
                onContact = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.CONTACT)) } },
                onLogout = remember(scope, authRepository) { { scope.launch { authRepository.logout() } } },
            )
            // The two defaulter callbacks both push the same detail screen for the defaulter's id.
            HomeModule.DEFAULTERS -> screen.DefaultersContent(
                homeState.value,
                remember(homeViewModel) { homeViewModel::searchDefaulters },
                remember(navigator) { { defaulter: DefaulterModel -> navigator.push(DefaulterDetailScreen(defaulter.id)) } },
                remember(navigator) { { defaulter: DefaulterModel -> navigator.push(DefaulterDetailScreen(defaulter.id)) } },
                remember(homeViewModel) { homeViewModel::loadDefaulters },
                remember(homeViewModel) { homeViewModel::refresh },
            )
        }
    }

}
