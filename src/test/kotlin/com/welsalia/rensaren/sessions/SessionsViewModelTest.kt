/*
 * Checks the device sessions screen against the server, with each Session object acting as one
 * device. All tests share one fresh phone number and password. SessionsViewModel is taken from
 * each session's own Koin business graph, with a temporary token or null passed as its parameter.
 * await blocks until uiState is neither loading nor purchasing and either meets the caller's
 * condition or carries an error, so a failed call ends the wait at once rather than after the 10 s
 * timeout. Every session opened is ended after each test.
 */
package com.welsalia.rensaren.sessions

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.auth.freshPhone
import com.welsalia.rensaren.auth.registerAccount
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.sessions.SessionsUiState
import com.welsalia.rensaren.presentation.screens.sessions.SessionsViewModel
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication

class SessionsViewModelTest {
    private val phone = freshPhone()
    private val password = "owner1234"
    /**
     * Collects every session made through session() so that endSessions ends all of them.
     */
    private val opened = mutableListOf<Session>()

    @AfterTest
    fun endSessions() { opened.forEach { it.end() } }

    private fun session() = Session().also { opened += it }

    /**
     * Builds the repository straight on the session's client, without a Koin graph.
     */
    private fun auth(session: Session) = AuthRepository(AuthApi(session.client()), session.prefs, session.context)

    private fun login(session: Session) = runBlocking { auth(session).login(LoginRequest(phone, password)) }

    /** The view model as SessionsScreen gets it from the session's business graph. */
    private fun viewModel(session: Session, tempToken: String?) = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin.get<SessionsViewModel> { parametersOf(tempToken) }

    private fun SessionsViewModel.await(done: (SessionsUiState) -> Boolean): SessionsUiState =
        runBlocking { withTimeout(10_000) { uiState.first { !it.isLoading && !it.isPurchaseLoading && (done(it) || it.error != null) } } }

    @Test
    fun deviceLimitLoginGivesTokenToFreeASlotThenLogsIn() {
        registerAccount(session(), phone, password)
        // Registering plus two logins make three sessions, which fills the limit of 3 devices
        // asserted below.
        repeat(2) { assertIs<Result.Success<*>>(login(session())) }

        val late = session()
        // A fourth device is refused with DEVICE_LIMIT_REACHED and is given a temporary token to
        // manage sessions with.
        val refused = login(late)
        assertIs<Result.Error>(refused)
        assertEquals("DEVICE_LIMIT_REACHED", refused.errorCode)
        val token = assertNotNull(refused.temporaryToken)

        val viewModel = viewModel(late, token)
        val listed = viewModel.await { it.sessions.size == 3 }
        assertEquals(3, listed.maxDevices)
        // Ending one of the three sessions drops the list to two, which frees the slot the final
        // login uses.
        viewModel.terminateSession(listed.sessions.first()._id)
        assertEquals(2, viewModel.await { it.sessions.size == 2 }.sessions.size)

        assertIs<Result.Success<*>>(login(late))
    }

    @Test
    fun fromHomeListsDevicesAndLogsOneOutWhoseTokenThenGets401() {
        val other = session()
        registerAccount(other, phone, password)
        val here = session()
        assertIs<Result.Success<*>>(login(here))

        val viewModel = viewModel(here, null)
        val listed = viewModel.await { it.sessions.size == 2 }
        assertEquals(1, listed.sessions.count { it.isCurrentSession })
        viewModel.terminateSession(listed.sessions.single { !it.isCurrentSession }._id)
        assertEquals(1, viewModel.await { it.sessions.size == 1 }.sessions.size)

        // The other device's token is now rejected with 401, and its session state flags that a
        // login is required.
        val profile = runBlocking { auth(other).getProfile() }
        assertIs<Result.Error>(profile)
        assertEquals(401, profile.code)
        assertTrue(other.sessions.loginRequired.value)
    }

    @Test
    fun addonOrderStaysUnpaid() {
        val here = session()
        registerAccount(here, phone, password)
        val viewModel = viewModel(here, null)
        viewModel.await { it.sessions.isNotEmpty() }

        viewModel.purchaseAddon(2)
        val order = assertNotNull(viewModel.await { it.pendingRazorpayOrder != null }.pendingRazorpayOrder)
        assertEquals(2, order.count)
        // The order amount is count × addonPrice × 100, so for 2 add-ons at price P it is 200 × P.
        assertEquals(2 * viewModel.uiState.value.addonPrice * 100, order.amount)

        // The payment ids are made up, so the server reports the order as unpaid and maxDevices
        // stays at 3.
        viewModel.onPaymentSuccess(order.orderId, "pay_none", "sig_none")
        val state = viewModel.await { it.purchaseError != null }
        assertTrue(state.purchaseError!!.contains("unpaid"), state.purchaseError)
        assertEquals(3, state.maxDevices)
    }
}
