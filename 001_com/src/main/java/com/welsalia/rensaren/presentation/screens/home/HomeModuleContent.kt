package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.AuthRepository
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
import com.welsalia.rensaren.presentation.screens.staff.StaffAccessContent
import com.welsalia.rensaren.presentation.screens.subscriptions.SubscriptionsScreen
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the body of one HomeModule from state and callbacks owned by the home screen. The
 * MutableState fields are written here and read by the caller.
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
        // Callbacks are wrapped in remember, keyed on what they capture, so children get the same
        // lambda across recompositions. A new one is built only when a key changes. Keyless
        // remembers capture only this instance's MutableState fields.
        when (module) {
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
            HomeModule.PRODUCTS -> {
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
            HomeModule.STAFF_ACCESS -> StaffAccessContent()
            // Modules whose bodies are not in the build yet show their title only.
            HomeModule.VOUCHERS, HomeModule.DAY_BOOK, HomeModule.BILLING,
            HomeModule.PURCHASE_BILL, HomeModule.CREDIT_NOTE, HomeModule.DEBIT_NOTE, HomeModule.SALE_RETURN,
            HomeModule.PURCHASE_RETURN, HomeModule.DEMAND, HomeModule.CUSTOMERS, HomeModule.EXPENSES,
            HomeModule.REPORTS, HomeModule.REPORT_CENTER, HomeModule.SALARY_RECORDS -> Text(
                module.title,
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
    }

}
