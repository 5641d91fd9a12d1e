/*
 * Logs in through LoginViewModel against StandIn.server and checks both the view model state and
 * what SharedPrefs hold afterwards. A successful login stores the business id and role. A blank
 * password stores nothing, and neither does a password the server refuses.
 */
package com.welsalia.rensaren.auth

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.auth.LoginUiState
import com.welsalia.rensaren.presentation.screens.auth.LoginViewModel
import com.welsalia.rensaren.util.BusinessViewModels
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication

class LoginViewModelTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }
    private val viewModel = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin.get<LoginViewModel>()

    /**
     * Fills both fields, starts the login, then waits up to 10 seconds for a settled state. That
     * means loading is over and there is either a login, a server error or a field error. Counting
     * field errors ends the wait even when validation stops the login before any request.
     */
    private fun loginAs(phone: String, password: String): LoginUiState {
        viewModel.onPhoneChange(phone)
        viewModel.onPasswordChange(password)
        viewModel.login()
        return runBlocking {
            withTimeout(10_000) { viewModel.uiState.first { !it.isLoading && (it.isLoggedIn || it.error != null || it.phoneError != null || it.passwordError != null) } }
        }
    }

    @Test
    fun loginFillsSessionAndState() {
        val state = loginAs(StandIn.PHONE, StandIn.PASSWORD)
        assertTrue(state.isLoggedIn)
        assertTrue(session.prefs.isLoggedIn)
        // The business id and the owner role come from the seed account's data on the server.
        assertEquals("665f00000000000000000101", session.prefs.businessId)
        assertEquals("owner", session.prefs.accessRole)
    }

    @Test
    fun blankPasswordIsCaughtBeforeAnyRequest() {
        // A single space gets the required-field error, so whitespace counts as blank, while the
        // phone passes its check.
        val state = loginAs(StandIn.PHONE, " ")
        assertEquals("Password is required", state.passwordError)
        assertNull(state.phoneError)
        assertFalse(session.prefs.isLoggedIn)
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val state = loginAs(StandIn.PHONE, "wrong-one")
        assertFalse(state.isLoggedIn)
        assertTrue(!state.error.isNullOrBlank())
        // A refused login leaves no token in prefs.
        assertNull(session.prefs.token)
    }
}
