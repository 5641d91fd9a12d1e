/*
 * Builds the signed-in home screen: a navigation drawer and top bar around whichever module is
 * selected, plus the dashboard, profile and small shared parts the modules use. Content first
 * passes through the access gate, then shows either the no-access content or HomeContent.
 * HomeContent keeps a saveable stack of modules whose last entry is the one shown. Every change to
 * that stack goes through openModule or popModuleHistory in the companion, which check
 * moduleAllowed, clear the selected ledger and close the drawer. Screen data comes from the
 * BusinessViewModel and HomeViewModel flows and from SharedPrefs; moduleAllowed and drawerSection
 * map each module to its permission and drawer group.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.material3.DrawerState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.components.AccountAccessGate
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.NoBusinessAccessContent
import com.welsalia.rensaren.presentation.components.PromotionalCarousel
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.components.ShopLogo
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.businesses.BusinessSwitcherDialog
import com.welsalia.rensaren.presentation.screens.businesses.ShopLogoEditor
import com.welsalia.rensaren.presentation.screens.settings.SettingsScreen
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.LocalReducedMotion
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The screen shown after login. It holds every module: the drawer lists the modules moduleAllowed
 * grants, and the selected module is the last entry of moduleHistory.
 */
class HomeScreen : Screen {
    /**
     * Tells apart the start and end bound of a date range.
     */
    enum class OutstandingDateField { START, END }

    @Composable
    override fun Content() {
        val sharedPrefs: SharedPrefs = koinInject()
        // The gate re-reads the profile on focus and on every access refresh request (a 403, or
        // "Refresh access" on the no-access screen).
        AccountAccessGate {
            // An account left without a business (role "none") gets the no-access screen. Prefs are
            // not observable; a change of role bumps BusinessContext.revision, which rebuilds this
            // screen.
            if (sharedPrefs.accessRole == "none") NoBusinessAccessContent() else HomeContent(sharedPrefs)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun HomeContent(sharedPrefs: SharedPrefs) {
        // currentOrThrow throws when no Voyager navigator encloses this screen, so HomeScreen has
        // to be shown inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Each of these comes from Koin; how long the objects live is set by the Koin definitions,
        // not by this composable.
        val homeViewModel: HomeViewModel = koinInject()
        val businessViewModel: BusinessViewModel = koinInject()
        val authRepository: AuthRepository = koinInject()
        val businessContext: BusinessContext = koinInject()
        val mobile = LocalMobileDesign.current
        val reducedMotion = LocalReducedMotion.current
        val scope = rememberCoroutineScope()
        // The drawer starts closed, and openModule and popModuleHistory close it again after every
        // change of module.
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val drawerScrollState = rememberScrollState()
        // Saveable, so the open module is still selected when a pushed screen returns here.
        val moduleHistory = rememberSaveable(
            saver = listSaver<SnapshotStateList<HomeModule>, HomeModule>({ it.toList() }, { it.toMutableStateList() })
        ) { mutableStateListOf(HomeModule.DASHBOARD) }
        // last() cannot throw: the stack starts as [DASHBOARD] and popModuleHistory never removes
        // the only entry. Example: opening Products and then Billing gives [DASHBOARD, PRODUCTS,
        // BILLING], so BILLING shows; one step back shows PRODUCTS.
        val selectedModule = moduleHistory.last()
        // The State objects, not their values, are passed down, so each child reads .value itself.
        val businessState = businessViewModel.uiState.collectAsState()
        val homeState = homeViewModel.uiState.collectAsState()
        // Each holder keeps the saved state of the content it wraps while that module is switched
        // away. Keeping two holders separates the customer list state from the report state.
        val customerListStateHolder = rememberSaveableStateHolder()
        val reportStateHolder = rememberSaveableStateHolder()
        // Saveable, so the statement a pushed screen was opened from is known when it returns.
        val statementReturnCustomerId = rememberSaveable { mutableStateOf<String?>(null) }
        // These four use plain remember. Unlike the saveable values above, they reset when this
        // composable is rebuilt from scratch.
        val pendingDeleteProduct = remember { mutableStateOf<ProductModel?>(null) }
        val showApprovalDialog = remember { mutableStateOf(false) }
        val showBusinessSwitcher = remember { mutableStateOf(false) }
        val logoSaving = remember { mutableStateOf(false) }
        // The logo is read again after each accepted profile, as a logo change arrives that way.
        val profileRevision by businessContext.profileRevision.collectAsState()
        val shopLogo = remember(profileRevision) { sharedPrefs.shopLogoUrl }
        // This is read from prefs on each recomposition and is not observed.
        val isUserVerified = sharedPrefs.isUserVerified
        // A missing status counts as pending; only "rejected" gets the rejection text.
        val pendingMessage = if (sharedPrefs.shopStatus.equals("rejected", ignoreCase = true))
            "Your shop verification was rejected. Please contact support."
        else
            "Your shop verification is pending. Some actions stay disabled until it is approved."
        // The back arrow shows while there is a module to return to, or a statement is open.
        val showBack = moduleHistory.size > 1 ||
            (selectedModule == HomeModule.REPORTS && businessState.value.selectedLedgerCustomerId != null)
        // The drawer shows these extra actions. Settings is pushed on the navigator as a new
        // screen rather than opened as a module.
        val quickActions = listOf(
            DrawerAction("Settings", Icons.Default.Settings) { navigator.push(SettingsScreen()) },
        )

        // DrawerSheetContent returns a composable lambda, and the trailing () invokes it right
        // away. HomeScreenPaddedContent(...)(padding) and ApprovalDismissButton(...)() below
        // follow the same pattern.
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                DrawerSheetContent(
                    mobile, drawerScrollState, this@HomeScreen, sharedPrefs, businessState, scope, drawerState,
                    quickActions, showBusinessSwitcher, selectedModule, businessViewModel, moduleHistory, homeState
                )()
            },
        ) {
            Scaffold(
                topBar = {
                    Column {
                        // The title shows the business header. That header receives
                        // showBusinessSwitcher and logoSaving, so it can open the switcher dialog
                        // below and reflect a logo save in progress.
                        TopAppBar(
                            title = {
                                BusinessHeader(selectedModule, businessState, logoSaving, showBusinessSwitcher, sharedPrefs, shopLogo)
                            },
                            navigationIcon = {
                                HomeScreenNavigationIcon(showBack, drawerState, scope, moduleHistory, businessViewModel).Content()
                            },
                            actions = {
                                with(HomeScreenTopBarActions(showBack, scope, drawerState, sharedPrefs, businessViewModel, moduleHistory)) {
                                    // with puts the helper object in scope as a receiver,
                                    // alongside the RowScope that the actions slot provides.
                                    Content()
                                }
                            },
                        )
                        // The shortcut strip shows only in the non-mobile layout. Its clicks go
                        // through openModule, so a module the user may not see is ignored without
                        // any message.
                        if (!mobile) {
                            // The module chosen in the strip is pushed onto the same moduleHistory
                            // as drawer choices, so the back arrow also steps back from it.
                            DesktopShortcutHeader(onNavigate = { module ->
                                openModule(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory, module)
                            })
                        }
                    }
                },
            ) { padding ->
                HomeScreenPaddedContent(
                    isUserVerified, this@HomeScreen, pendingMessage, sharedPrefs, selectedModule, mobile, reducedMotion,
                    navigator, scope, drawerState, businessViewModel, moduleHistory, customerListStateHolder,
                    statementReturnCustomerId, homeViewModel, reportStateHolder, authRepository, businessState,
                    homeState, pendingDeleteProduct, showApprovalDialog, logoSaving
                )(padding)
            }
        }

        // The flag is shared with the drawer and the header, so either one can open the switcher;
        // only its own onDismiss clears the flag.
        if (showBusinessSwitcher.value) {
            BusinessSwitcherDialog(onDismiss = { showBusinessSwitcher.value = false })
        }
        // Opened by modules whose actions need an approved shop.
        if (showApprovalDialog.value) {
            // The empty onDismissRequest means back presses and outside taps do nothing. Only the
            // confirm button, which gets the flag, can close this dialog.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { ApprovalDismissButton(showApprovalDialog)() },
                icon = { Icon(Icons.Default.HourglassTop, contentDescription = null) },
                title = { Text("Approval pending") },
                text = { Text(pendingMessage) },
            )
        }
    }

    // === DASHBOARD ===
    @Composable
    internal fun DashboardContent(
        state: BusinessUiState,
        homeState: HomeUiState,
        openModule: (HomeModule) -> Unit,
        onSearchClick: () -> Unit,
        onSessionsClick: () -> Unit,
        onDrawerClick: () -> Unit,
        onRefreshClick: () -> Unit,
    ) {
        // The shortcut grid is filtered through moduleAllowed with these prefs.
        val sharedPrefs: SharedPrefs = koinInject()
        // Shortcuts per row: 4 in the mobile layout, 6 otherwise. The grid is capped at two rows,
        // which leaves room for 7 or 11 modules plus the extra slot.
        val columns = if (LocalMobileDesign.current) 4 else 6
        // Two rows of shortcuts; the slot after the last one ("More") opens the drawer.
        val mainModules = HomeModule.entries
            .filter { it != HomeModule.DASHBOARD && it != HomeModule.PROFILE && moduleAllowed(it, sharedPrefs) }
            .take(columns * 2 - 1)
        // Integer division plus one always leaves a row with room for the extra slot. Example with
        // 4 columns: 7 modules give 7/4+1 = 2 rows (8 slots); 3 modules give 3/4+1 = 1 row; 0
        // modules give 1 row holding only the extra slot.
        val rows = mainModules.size / columns + 1
        val report = state.report
        val lowStock = report?.inventory?.lowStock.orEmpty()
        // The row builder is made once. It is then called for each row index, with the lazy item
        // scope as its first argument.
        val shortcutRow = MobileDashboardItemRow(columns, mainModules, this, openModule, onDrawerClick)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Column { BusinessOverviewContent(state, homeState) } }
            item { PromotionalCarousel() }
            // The loading indicator and the error banner are separate items, added only while
            // loading is on or an error is set.
            if (state.isLoading) item { InlineLoadingIndicator(Modifier.fillMaxWidth()) }
            state.error?.let { error -> item { ErrorBanner(error) } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton("Search", onSearchClick, Modifier.weight(1f), icon = Icons.Default.Search)
                    SecondaryButton("Devices", onSessionsClick, Modifier.weight(1f), icon = Icons.Default.Devices)
                    // Refresh is disabled while a load is running, so it cannot be pressed again
                    // until that load ends.
                    SecondaryButton("Refresh", onRefreshClick, Modifier.weight(1f), enabled = !state.isLoading, icon = Icons.Default.Refresh)
                }
            }
            // Each row gets its own lazy item, so a row is composed only when it scrolls into
            // view.
            items(rows) { row -> shortcutRow(this, row) }
            item {
                AppSurfaceCard {
                    AppSectionHeader("Business summary", "Sales, expenses and records of this business")
                    // Before a report arrives, every figure falls back to zero, so the rows still
                    // show 0 bills and formatted zero amounts.
                    AppListRow(
                        title = "Sales",
                        subtitle = "${report?.sales?.bills ?: 0} bills · GST ${formatCurrency(report?.sales?.gst ?: 0.0)}",
                        trailing = formatCurrency(report?.sales?.total ?: 0.0),
                    )
                    AppListRow(
                        title = "Expenses",
                        subtitle = "Staff salaries ${formatCurrency(report?.expenses?.staffSalaryMonthly ?: 0.0)} a month",
                        trailing = formatCurrency(report?.expenses?.total ?: 0.0),
                    )
                    // The trailing counts are sizes of the lists currently in state, so they
                    // reflect only what has been loaded.
                    AppListRow("Products", "${lowStock.size} low on stock", trailing = state.products.size.toString())
                    AppListRow("Customers", "${state.outstandingCustomers.size} with a balance", trailing = state.customers.size.toString())
                    AppListRow("Bills", null, trailing = state.bills.size.toString())
                    AppListRow("Demand", null, trailing = state.demand.size.toString())
                    AppListRow("Staff", null, trailing = state.staff.size.toString())
                }
            }
            item {
                AppSurfaceCard {
                    AppSectionHeader("Low stock", "Products at or below their stock alert")
                    // This empty message and the loop below are both present; forEach over an
                    // empty list draws nothing, so exactly one of them shows content.
                    if (lowStock.isEmpty()) {
                        Text(
                            "No product is low on stock.",
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    lowStock.forEach { product ->
                        AppListRow(
                            title = product.name,
                            subtitle = product.companyName,
                            leadingIcon = Icons.Default.Inventory2,
                            trailing = "${product.stock} ${product.unit}",
                        )
                    }
                }
            }
        }
    }

    /**
     * Each tile is a clickable surface with the icon above the label. The label wraps to at most
     * two centred lines and is then cut with an ellipsis.
     */
    @Composable
    internal fun MobileWorkspaceShortcut(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

    // === PROFILE ===
    @Composable
    internal fun ProfileContent(
        sharedPrefs: SharedPrefs,
        onLogoSaving: (Boolean) -> Unit,
        onSubscriptions: () -> Unit,
        onTerms: () -> Unit,
        onPrivacy: () -> Unit,
        onDisclaimer: () -> Unit,
        onAbout: () -> Unit,
        onContact: () -> Unit,
        onLogout: () -> Unit,
    ) {
        // onLogoSaving reports when the logo editor is busy, so the caller can track a save in
        // progress. The other callbacks pass straight through to the profile items.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ShopLogoEditor(onBusyChange = onLogoSaving) }
            item {
                ProfileItemContent(sharedPrefs, onSubscriptions, onTerms, onPrivacy, onDisclaimer, onAbout, onContact, onLogout)
            }
        }
    }

    // === SHARED MODULE PARTS ===
    /** A date shown as a field; a click (while enabled) asks the caller to open its picker. */
    @Composable
    internal fun DateDisplayField(
        label: String,
        value: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
    ) {
        // A disabled card does not call onClick, so the picker cannot open while the field is
        // disabled.
        OutlinedCard(onClick = onClick, modifier = modifier, enabled = enabled) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.CalendarMonth, contentDescription = null)
                Column {
                    Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // ifBlank also treats a value of only spaces as empty, so it shows the
                    // placeholder too.
                    Text(value.ifBlank { "Select date" }, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }

    // === BANNERS AND DRAWER HEADER ===
    @Composable
    internal fun PendingApprovalBanner(pendingMessage: String) {
        // The banner shows whichever pending or rejected text the caller built from the shop
        // status.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.HourglassTop, contentDescription = null)
                Text(pendingMessage, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    @Composable
    internal fun DrawerHeader(sharedPrefs: SharedPrefs) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo falls back to the name "Shop", while the title below falls back to
            // "RensaRen". A missing shop name therefore shows different fallbacks in the two
            // places.
            ShopLogo(shopName = sharedPrefs.shopName ?: "Shop", logoPath = sharedPrefs.shopLogoUrl, size = 48.dp)
            Column {
                Text(
                    sharedPrefs.shopName ?: "RensaRen",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops a missing name or phone. Example: name "A" and no phone
                // shows "A"; with both missing the line is empty.
                Text(
                    listOfNotNull(sharedPrefs.accountName, sharedPrefs.accountPhone).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    companion object {
        /**
         * Opens a module the user may see: any open statement is closed, the module goes on top
         * of moduleHistory (unless it is already there) and the drawer closes.
         */
        internal fun openModule(
            sharedPrefs: SharedPrefs,
            scope: CoroutineScope,
            drawerState: DrawerState,
            businessViewModel: BusinessViewModel,
            moduleHistory: SnapshotStateList<HomeModule>,
            module: HomeModule,
        ) {
            // A module the user may not see returns before anything changes: any open statement
            // stays open and the drawer stays as it is.
            if (!moduleAllowed(module, sharedPrefs)) return
            businessViewModel.clearSelectedLedger()
            // Only an immediate repeat is skipped, so a module can still appear more than once
            // further down. Example: [DASHBOARD, PRODUCTS, BILLING] followed by opening Products
            // gives [DASHBOARD, PRODUCTS, BILLING, PRODUCTS].
            if (moduleHistory.lastOrNull() != module) moduleHistory.add(module)
            // Closing the drawer is a suspending animation, so it runs in the caller's scope after
            // the stack has already changed.
            scope.launch { drawerState.close() }
        }

        /** Goes back one module (the first one stays) and closes any open statement and the drawer. */
        internal fun popModuleHistory(
            drawerState: DrawerState,
            scope: CoroutineScope,
            moduleHistory: SnapshotStateList<HomeModule>,
            businessViewModel: BusinessViewModel,
        ) {
            // The statement is cleared even when the stack holds only one entry, so back from an
            // open statement closes it without leaving the module.
            businessViewModel.clearSelectedLedger()
            // The first entry is never removed, which keeps moduleHistory.last() valid in
            // HomeContent.
            if (moduleHistory.size > 1) moduleHistory.removeAt(moduleHistory.lastIndex)
            scope.launch { drawerState.close() }
        }
    }
}

// Helper to check if module is allowed based on permissions
 internal fun moduleAllowed(module: HomeModule, prefs: SharedPrefs): Boolean = when (module) {
    // The when has no else branch, so adding a HomeModule entry does not compile until it is
    // mapped here. DASHBOARD and PROFILE are always granted, so opening them is never refused.
    HomeModule.DASHBOARD, HomeModule.PROFILE -> true
    // These two modules depend on the owner flag rather than on a permission string.
    HomeModule.STAFF_ACCESS, HomeModule.DEFAULTERS -> prefs.isBusinessOwner
    HomeModule.SALARY_RECORDS -> prefs.can("payroll.view")
    HomeModule.PRODUCTS -> prefs.can("inventory.view")
    // Vouchers open with either permission: viewing bills or creating entries.
    HomeModule.VOUCHERS -> prefs.can("bills.view") || prefs.can("entries.create")
    HomeModule.BILLING, HomeModule.PURCHASE_BILL, HomeModule.SALE_RETURN, HomeModule.PURCHASE_RETURN -> prefs.can("bills.view")
    HomeModule.CREDIT_NOTE, HomeModule.DEBIT_NOTE -> prefs.can("entries.create")
    HomeModule.DAY_BOOK, HomeModule.REPORT_CENTER -> prefs.can("reports.view")
    // REPORTS uses the ledger flag from prefs instead of a named permission.
    HomeModule.REPORTS -> prefs.canViewLedger
    HomeModule.CUSTOMERS -> prefs.can("parties.view")
    HomeModule.DEMAND, HomeModule.EXPENSES -> prefs.can("operations.view")
}

// Module categories for section headers in drawer
 internal fun drawerSection(module: HomeModule): Pair<Int, String> = when (module) {
    // Returns a section number and its header title. Any entry not listed here, including one
    // added later, falls into section 0, BUSINESS, with no compile error.
    HomeModule.PROFILE,
    HomeModule.STAFF_ACCESS,
    HomeModule.SALARY_RECORDS,
    HomeModule.EXPENSES -> 2 to "ACCOUNTS & PEOPLE"
    HomeModule.DEFAULTERS,
    HomeModule.REPORTS,
    HomeModule.CUSTOMERS -> 1 to "CUSTOMERS & CREDIT"
    HomeModule.REPORT_CENTER -> 3 to "ANALYTICS"
    else -> 0 to "BUSINESS"
}

// === DESKTOP SHORTCUT HEADER (Keyboard Shortcut Display) ===
 @Composable
internal fun DesktopShortcutHeader(onNavigate: (HomeModule) -> Unit) {
    // The Alt labels are only text in this composable: it handles clicks on them, not key presses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2F5C9C))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Only these seven modules get a label. Each click passes its module to onNavigate, which
        // the caller routes through openModule.
        listOf(
            Pair("Alt+H: Dashboard", HomeModule.DASHBOARD),
            Pair("Alt+P: Products", HomeModule.PRODUCTS),
            Pair("Alt+V: Vouchers", HomeModule.VOUCHERS),
            Pair("Alt+B: Billing", HomeModule.BILLING),
            Pair("Alt+C: Customers", HomeModule.CUSTOMERS),
            Pair("Alt+D: Day Book", HomeModule.DAY_BOOK),
            Pair("Alt+R: Reports", HomeModule.REPORTS)
        ).forEach { (label, mod) ->
            androidx.compose.material3.Text(
                text = label,
                modifier = Modifier
                    .clickable { onNavigate(mod) }
                    .padding(4.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
        }
    }
}
