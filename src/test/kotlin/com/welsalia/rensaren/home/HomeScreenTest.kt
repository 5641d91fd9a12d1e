/*
 * Tests the home screen's module navigation, permission gating, dashboard figures, logout and loss
 * of access against a live Session and the StandIn.server store. Navigation tests call
 * HomeScreen.openModule and popModuleHistory directly on a history list. They pass a scope that is
 * already cancelled, so drawer animations never run. Staff accounts are written straight into the
 * server store to set their permissions. Lost access and expired sessions are produced by changing
 * that store and then refreshing BusinessViewModel. The closing tests build SharedPrefs over
 * in-memory Properties to check moduleAllowed and can without any server call.
 */
package com.welsalia.rensaren.home

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.PropertiesSettings
import com.welsalia.rensaren.App
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.home.HomeModule
import com.welsalia.rensaren.presentation.screens.home.HomeScreen
import com.welsalia.rensaren.presentation.screens.home.HomeViewModel
import com.welsalia.rensaren.presentation.screens.home.logout
import com.welsalia.rensaren.presentation.screens.home.moduleAllowed
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.compose.KoinIsolatedContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import stubs.StaffMember
import stubs.Store

class HomeScreenTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /** The business graph App() builds for the current revision. */
    private fun graph(): Koin = koinApplication {
        // Each call builds a separate Koin application, so objects taken from it see the prefs and
        // revision as they are at that moment.
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin

    private fun login(phone: String = StandIn.PHONE, password: String = StandIn.PASSWORD) {
        // The graph used to log in is thrown away; tests build their own graph afterwards.
        assertIs<Result.Success<*>>(runBlocking { graph().get<AuthRepository>().login(LoginRequest(phone, password)) })
    }

    private fun BusinessViewModel.loaded(): BusinessUiState =
        runBlocking { withTimeout(10_000) { uiState.first { !it.isLoading } } }

    /** A staff account of the seed business holding [permissions]. */
    private fun staffAccount(permissions: List<String>): Pair<String, StaffMember> = StandIn.server.store.tx {
        // "7" plus the last nine digits of nanoTime gives a 10-digit phone unlikely to match an
        // earlier staff account.
        val phone = "7" + System.nanoTime().toString().takeLast(9)
        createAccount("Staff $phone", phone, null, "staff123", null)
        // The member is tied to the same business id the seed login stores in prefs.
        val member = StaffMember(Store.newId(), "665f00000000000000000101", "Staff $phone", phone, true, permissions)
        staff[member.id] = member
        // Returns the phone to log in with and the member itself, so tests can switch its access
        // later.
        phone to member
    }

    // A scope that never runs what is launched in it, as the drawer needs a frame clock to move.
    private val noDrawerScope = CoroutineScope(Job().apply { cancel() })

    @Test
    fun openModuleStacksAllowedModulesAndBackWalksThem() {
        login()
        val viewModel = graph().get<BusinessViewModel>()
        val drawer = DrawerState(DrawerValue.Closed)
        val history = mutableStateListOf(HomeModule.DASHBOARD)

        HomeScreen.openModule(session.prefs, noDrawerScope, drawer, viewModel, history, HomeModule.PRODUCTS)
        // Opening the module already on top is not pushed again.
        HomeScreen.openModule(session.prefs, noDrawerScope, drawer, viewModel, history, HomeModule.PRODUCTS)
        HomeScreen.openModule(session.prefs, noDrawerScope, drawer, viewModel, history, HomeModule.PROFILE)
        assertEquals(listOf(HomeModule.DASHBOARD, HomeModule.PRODUCTS, HomeModule.PROFILE), history.toList())

        HomeScreen.popModuleHistory(drawer, noDrawerScope, history, viewModel)
        assertEquals(HomeModule.PRODUCTS, history.last())
        HomeScreen.popModuleHistory(drawer, noDrawerScope, history, viewModel)
        // Only DASHBOARD is left, so this pop leaves the history as it is.
        HomeScreen.popModuleHistory(drawer, noDrawerScope, history, viewModel)
        // The first module stays.
        assertEquals(listOf(HomeModule.DASHBOARD), history.toList())
    }

    @Test
    fun openModuleIgnoresModulesTheUserMayNotSee() {
        val (phone, _) = staffAccount(listOf("inventory.view"))
        login(phone, "staff123")
        val viewModel = graph().get<BusinessViewModel>()
        val history = mutableStateListOf(HomeModule.DASHBOARD)

        // "inventory.view" does not open BILLING, so only the PRODUCTS call is pushed.
        HomeScreen.openModule(session.prefs, noDrawerScope, DrawerState(DrawerValue.Closed), viewModel, history, HomeModule.BILLING)
        HomeScreen.openModule(session.prefs, noDrawerScope, DrawerState(DrawerValue.Closed), viewModel, history, HomeModule.PRODUCTS)

        assertEquals(listOf(HomeModule.DASHBOARD, HomeModule.PRODUCTS), history.toList())
    }

    @Test
    fun dashboardFiguresFollowTheStandInsData() {
        login()
        val koin = graph()
        val viewModel = koin.get<BusinessViewModel>()
        // A baseline, so the checks below count only this test's product whatever other tests
        // stored.
        val before = viewModel.loaded()
        assertNull(before.error)
        val name = "Dashboard item ${System.nanoTime()}"

        // Opening stock 2 is under the default alert of 5.
        assertIs<Result.Success<*>>(runBlocking {
            koin.get<BusinessRepository>().createProduct(ProductRequest(name = name, price = 20.0, salePrice = 25.0, previousStock = 2))
        })
        viewModel.refresh()
        val after = viewModel.loaded()

        assertNull(after.error)
        assertEquals(before.products.size + 1, after.products.size)
        val lowStock = after.report!!.inventory.lowStock
        assertEquals(before.report!!.inventory.lowStock.size + 1, lowStock.size)
        // The new product appears once in the low-stock list, with its opening stock of 2.
        assertEquals(2, lowStock.single { it.name == name }.stock)
    }

    @Test
    fun profileReadsThePrefsAndLogoutEndsTheSession() {
        login()
        // The revision before logout, to check that logout moves it by exactly one.
        val revision = session.context.revision.value
        assertEquals("Ravi Kumar", session.prefs.accountName)
        assertEquals(StandIn.PHONE, session.prefs.accountPhone)
        assertEquals("Ravi General Store", session.prefs.shopName)

        // The home screen's logout function runs against a fresh graph's AuthRepository.
        runBlocking { logout(graph().get<AuthRepository>()) }

        // App() rebuilds on the new revision and starts on LoginScreen without the expiry banner.
        assertFalse(session.prefs.isLoggedIn)
        assertEquals(revision + 1, session.context.revision.value)
        // A logout by the user does not raise loginRequired, unlike the expired-session case.
        assertFalse(session.sessions.loginRequired.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun lostStaffAccessLeadsToTheNoAccessScreen() {
        val (phone, member) = staffAccount(listOf("inventory.view"))
        login(phone, "staff123")
        // A staff login stores role "staff" in prefs.
        assertEquals("staff", session.prefs.accessRole)
        val koin = graph()
        val viewModel = koin.get<BusinessViewModel>()
        viewModel.loaded()
        // A snapshot of the counter; any rise after the refresh means an access refresh was asked
        // for.
        val requests = session.context.accessRefreshRequests.value

        // The owner turns this staff member's access off.
        StandIn.server.store.tx { member.accessEnabled = false }
        viewModel.refresh()
        viewModel.loaded()
        // A 403 asks for an access refresh, which AccountAccessGate answers with the profile.
        assertTrue(session.context.accessRefreshRequests.value > requests)
        val revision = session.context.revision.value
        // The profile call succeeds, but it now carries no business access for this member.
        assertIs<Result.Success<*>>(runBlocking { koin.get<AuthRepository>().getProfile() })

        assertEquals("none", session.prefs.accessRole)
        assertNull(session.prefs.businessId)
        // Dropping to no access moves the revision once more.
        assertEquals(revision + 1, session.context.revision.value)

        // App() shows NoBusinessAccessContent; once the owner resumes the member, "Refresh access"
        // brings the home content back.
        runComposeUiTest {
            setContent {
                // The isolated Koin holds only the session's prefs, context and sessions; App()
                // builds the rest from them.
                KoinIsolatedContext(koinApplication { modules(module { single { session.prefs }; single { session.context }; single { session.sessions } }) }) { App() }
            }
            // Waits until the no-access content is on screen.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Your business access").fetchSemanticsNodes().isNotEmpty() }
            StandIn.server.store.tx { member.accessEnabled = true }
            onNodeWithText("Refresh access").performClick()
            // Waits until that content is gone after access is re-enabled and refreshed.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Your business access").fetchSemanticsNodes().isEmpty() }
            // After the refresh the member's role is back to "staff".
            assertEquals("staff", session.prefs.accessRole)
        }
    }

    @Test
    fun unauthorizedAnswerExpiresTheSession() {
        login()
        val koin = graph()
        val viewModel = koin.get<BusinessViewModel>()
        viewModel.loaded()
        // The token is kept so the matching server-side session can be removed from the store.
        val token = session.prefs.token

        // The server ends the session while the home screen is open.
        StandIn.server.store.tx { sessions.values.removeIf { it.token == token } }
        viewModel.refresh()
        viewModel.loaded()

        // App() rebuilds and starts on LoginScreen(sessionExpired = true).
        assertTrue(session.sessions.loginRequired.value)
        assertFalse(session.prefs.isLoggedIn)
    }

    @Test
    fun dashboardDefaulterCountComesFromHomeViewModel() {
        login()
        val viewModel = graph().get<HomeViewModel>()
        // The same 10 second wait as loaded, applied to HomeViewModel.
        val state = runBlocking { withTimeout(10_000) { viewModel.uiState.first { !it.isLoading } } }
        assertNull(state.error)
        val stored = StandIn.server.store.tx { defaultersOf("665f00000000000000000101").size }
        // The first page holds at most 20, so the count is the stored total capped at 20.
        assertEquals(minOf(stored, 20), state.defaulters.size)
    }

    /**
     * In-memory prefs with only role, permissions and the read-only flag set; no login or server
     * is involved.
     */
    private fun prefs(role: String, vararg permissions: String, readOnly: Boolean = false) =
        SharedPrefs(PropertiesSettings(Properties())).apply {
            accessRole = role
            this.permissions = permissions.toSet()
            subscriptionReadOnly = readOnly
        }

    @Test
    fun ownerSeesEveryModule() {
        val owner = prefs("owner")
        // An owner passes moduleAllowed for every HomeModule entry.
        assertTrue(HomeModule.entries.all { moduleAllowed(it, owner) })
    }

    @Test
    fun staffSeeTheModulesTheirPermissionsOpen() {
        val staff = prefs("staff", "inventory.view", "entries.create", "entries.view")
        val allowed = HomeModule.entries.filter { moduleAllowed(it, staff) }
        // The list follows HomeModule.entries order; these three permissions add products,
        // vouchers, credit and debit notes and reports to dashboard and profile.
        assertEquals(
            listOf(
                HomeModule.DASHBOARD, HomeModule.PRODUCTS, HomeModule.VOUCHERS, HomeModule.CREDIT_NOTE,
                HomeModule.DEBIT_NOTE, HomeModule.REPORTS, HomeModule.PROFILE,
            ),
            allowed,
        )
    }

    @Test
    fun staffWithoutPermissionsSeeDashboardAndProfileOnly() {
        val staff = prefs("staff")
        // Dashboard and profile are allowed to staff with no permissions.
        assertEquals(listOf(HomeModule.DASHBOARD, HomeModule.PROFILE), HomeModule.entries.filter { moduleAllowed(it, staff) })
        // Roles other than owner and staff get nothing, whatever permissions are stored.
        assertFalse(prefs("none", "inventory.view").can("inventory.view"))
    }

    @Test
    fun readOnlySubscriptionKeepsViewingAndExportingOnly() {
        val owner = prefs("owner", readOnly = true)
        // Under a read-only subscription, "bills.view" and "reports.export" still pass while
        // "bills.create" fails.
        assertTrue(owner.can("bills.view"))
        assertTrue(owner.can("reports.export"))
        assertFalse(owner.can("bills.create"))
        // Credit and debit notes need "entries.create"; vouchers still open through "bills.view".
        assertFalse(moduleAllowed(HomeModule.CREDIT_NOTE, owner))
        assertFalse(moduleAllowed(HomeModule.DEBIT_NOTE, owner))
        assertTrue(moduleAllowed(HomeModule.VOUCHERS, owner))
        // Staff access management stays open to a read-only owner.
        assertTrue(moduleAllowed(HomeModule.STAFF_ACCESS, owner))
    }
}
