/*
 * Turns the selected HomeModule into the matching HomeScreen content composable, as a function
 * object that takes an AnimatedContentScope and a module. Each branch reads the current business
 * or home UI state during composition and builds callbacks for that screen. The callbacks push
 * Voyager screens on the navigator, or switch modules through HomeScreen.openModule using the
 * shared scope, drawer state and module history. Others call BusinessViewModel or HomeViewModel,
 * or write the shared pendingDeleteProduct state. All collaborators arrive through the
 * constructor, so one instance holds them for every module it renders.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.business.BillDetailScreen
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.ProductFormScreen
import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailScreen
import com.welsalia.rensaren.presentation.screens.search.SearchScreen
import com.welsalia.rensaren.presentation.screens.sessions.SessionsScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyType
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the content of the currently selected home module.
private class HomeModuleContent(
    private val screen: HomeScreen,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navigator: Navigator,
    private val businessViewModel: BusinessViewModel,
    private val sharedPrefs: SharedPrefs,
    private val authRepository: AuthRepository,
    private val homeViewModel: HomeViewModel,
    private val businessState: State<BusinessUiState>,
    private val homeState: State<HomeUiState>,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val pendingDeleteProduct: MutableState<ProductModel?>,
) : @Composable (AnimatedContentScope, HomeModule) -> Unit {

    @Suppress("DEPRECATION")
    @Composable
    override operator fun invoke(animatedContentScope: AnimatedContentScope, module: HomeModule) {
        // The subject is the HomeModule enum and each constant here has its own branch, so a new
        // constant needs a branch added before this when compiles as exhaustive.
        when (module) {
            HomeModule.DASHBOARD -> {
                // Reading the State values inside composition subscribes this call to them, so the
                // dashboard recomposes when either business or home UI state changes.
                val state = businessState.value
                val homeUiState = homeState.value
                // Dashboard tiles switch modules in place through HomeScreen.openModule, passing
                // the shared prefs, scope, drawer and moduleHistory rather than pushing a new
                // screen.
                val onOpenModule: (HomeModule) -> Unit = { target -> HomeScreen.openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                val openSearch: () -> Unit = { navigator.push(SearchScreen()) }
                val onOpenSessions: () -> Unit = { navigator.push(SessionsScreen()) }
                screen.DashboardContent(state, homeUiState, onOpenModule, openSearch, onOpenSessions)
            }
            HomeModule.PRODUCTS -> {
                val state = businessState.value
                // Both add and edit pass an onSaved callback that calls refresh, so the product
                // list reloads after the form saves. Edit differs only by passing the existing
                // product.
                val onAddProduct: () -> Unit = { navigator.push(ProductFormScreen(onSaved = { businessViewModel.refresh() })) }
                val onEditProduct: (ProductModel) -> Unit = { product -> navigator.push(ProductFormScreen(product = product, onSaved = { businessViewModel.refresh() })) }
                // Deletion is deferred: this only stores the product in the shared
                // pendingDeleteProduct state, and no repository or view model call happens in this
                // branch.
                val onDeleteProduct: (ProductModel) -> Unit = { product -> pendingDeleteProduct.value = product }
                screen.ProductsContent(state, onAddProduct, onEditProduct, onDeleteProduct)
            }
            HomeModule.VOUCHERS -> {
                // Uses the same openModule arguments as the dashboard, so the voucher tiles
                // navigate within the home screen and record history the same way.
                val onOpenModule: (HomeModule) -> Unit = { target -> HomeScreen.openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, target) }
                screen.VouchersContent(onOpenModule)
            }
            HomeModule.DAY_BOOK -> {
                screen.DayBookContent(businessState.value, businessViewModel)
            }
            // BILLING, PURCHASE_BILL, SALE_RETURN and PURCHASE_RETURN all render BillingContent.
            // They differ only in the type key ("sale", "purchase", "sale_return",
            // "purchase_return"), and each opens a tapped bill by its id in BillDetailScreen.
            HomeModule.BILLING -> {
                val state = businessState.value
                val onOpenBill: (String) -> Unit = { billId -> navigator.push(BillDetailScreen(billId)) }
                screen.BillingContent(state, businessViewModel, "sale", onOpenBill)
            }
            HomeModule.PURCHASE_BILL -> {
                val state = businessState.value
                val onOpenBill: (String) -> Unit = { billId -> navigator.push(BillDetailScreen(billId)) }
                screen.BillingContent(state, businessViewModel, "purchase", onOpenBill)
            }
            // The four note-style vouchers share NoteVoucherContent, passing a type key, a title,
            // a description and a button label in that order. For example, CREDIT_NOTE passes
            // "credit_note" with the title "Credit Note".
            HomeModule.CREDIT_NOTE -> {
                screen.NoteVoucherContent(
                    businessState.value,
                    businessViewModel,
                    "credit_note",
                    "Credit Note",
                    "Assign credit to customer and reduce the amount they owe",
                    "Create Credit Note"
                )
            }
            HomeModule.DEBIT_NOTE -> {
                screen.NoteVoucherContent(
                    businessState.value,
                    businessViewModel,
                    "debit_note",
                    "Debit Note",
                    "Add debit to customer and increase the amount to collect",
                    "Create Debit Note"
                )
            }
            // Receipt and payment reuse the note form with the keys "you_got" and "you_gave", so
            // money received or given is entered through the same layout as credit and debit
            // notes.
            HomeModule.RECEIPT -> {
                screen.NoteVoucherContent(
                    businessState.value,
                    businessViewModel,
                    "you_got",
                    "Receipt",
                    "Record payment received from a customer",
                    "Create Receipt"
                )
            }
            HomeModule.PAYMENT -> {
                screen.NoteVoucherContent(
                    businessState.value,
                    businessViewModel,
                    "you_gave",
                    "Payment",
                    "Record payment given to a customer",
                    "Create Payment"
                )
            }
            HomeModule.SALE_RETURN -> {
                val state = businessState.value
                val onOpenBill: (String) -> Unit = { billId -> navigator.push(BillDetailScreen(billId)) }
                screen.BillingContent(state, businessViewModel, "sale_return", onOpenBill)
            }
            HomeModule.PURCHASE_RETURN -> {
                val state = businessState.value
                val onOpenBill: (String) -> Unit = { billId -> navigator.push(BillDetailScreen(billId)) }
                screen.BillingContent(state, businessViewModel, "purchase_return", onOpenBill)
            }
            // These modules hand the whole view model to their content, so their actions go
            // straight to BusinessViewModel instead of through callbacks built here.
            HomeModule.DEMAND -> {
                screen.DemandContent(businessState.value, businessViewModel)
            }
            HomeModule.CUSTOMERS -> {
                screen.CustomerContent(businessState.value, businessViewModel)
            }
            HomeModule.EXPENSES -> {
                screen.ExpensesContent(businessState.value, businessViewModel)
            }
            HomeModule.REPORTS -> {
                screen.ReportsContent(businessState.value, businessViewModel)
            }
            HomeModule.PROFILE -> {
                // Each policy link pushes the same PolicyScreen with a different PolicyType.
                val openTerms: () -> Unit = { navigator.push(PolicyScreen(PolicyType.TERMS)) }
                val openPrivacy: () -> Unit = { navigator.push(PolicyScreen(PolicyType.PRIVACY)) }
                val openDisclaimer: () -> Unit = { navigator.push(PolicyScreen(PolicyType.DISCLAIMER)) }
                val openAbout: () -> Unit = { navigator.push(PolicyScreen(PolicyType.ABOUT)) }
                val openContact: () -> Unit = { navigator.push(PolicyScreen(PolicyType.CONTACT)) }
                // Sign-out runs in a coroutine launched on the passed scope, so the click handler
                // returns at once while signOut works with authRepository and navigator.
                val onSignOut: () -> Unit = { scope.launch { signOut(authRepository, navigator) } }
                screen.ProfileContent(sharedPrefs, openTerms, openPrivacy, openDisclaimer, openAbout, openContact, onSignOut)
            }
            HomeModule.DEFAULTERS -> {
                // Unlike the other modules, defaulters read homeState and call HomeViewModel, not
                // the business state.
                val state = homeState.value
                // A bound function reference, so each query change is passed straight to
                // searchDefaulters.
                val onDefaulterQueryChange = homeViewModel::searchDefaulters
                val onOpenDefaulterDetail: (DefaulterModel) -> Unit = { defaulter -> navigator.push(DefaulterDetailScreen(defaulter.id)) }
                // The payment action pushes the same DefaulterDetailScreen with the defaulter's id
                // as the detail action does.
                val onOpenDefaulterPayment: (DefaulterModel) -> Unit = { defaulter -> navigator.push(DefaulterDetailScreen(defaulter.id)) }
                val onRefreshDefaulters: () -> Unit = { homeViewModel.refresh() }
                // Refresh and CSV export are forwarded to HomeViewModel without arguments.
                val onExportDefaulters: () -> Unit = { homeViewModel.exportDefaultersCsv() }
                screen.DefaultersContent(state, onDefaulterQueryChange, onOpenDefaulterDetail, onOpenDefaulterPayment, onRefreshDefaulters, onExportDefaulters)
            }
        }
    }
}
