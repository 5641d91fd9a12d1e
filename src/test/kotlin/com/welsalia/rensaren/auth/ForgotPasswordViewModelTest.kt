/*
 * Drives ForgotPasswordViewModel through its phone, OTP and new-password steps against
 * StandIn.server. It then checks the outcome by logging in through AuthRepository with the old
 * password and the new one. Each test first registers a new account under a freshPhone number, so
 * no test inherits another's password. The view model comes from a koinApplication built over this
 * test's Session, and endSession logs that session out after every test.
 */
package com.welsalia.rensaren.auth

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.auth.ForgotPasswordUiState
import com.welsalia.rensaren.presentation.screens.auth.ForgotPasswordViewModel
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication

class ForgotPasswordViewModelTest {
    private val session = Session()
    private val phone = freshPhone()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * The graph is built from the same prefs, context and session manager that the login helper
     * uses, so both see one session.
     */
    private val viewModel = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin.get<ForgotPasswordViewModel>()

    /**
     * Waits up to 10 seconds for the first state that meets done or carries an error. A failed
     * request therefore ends the wait at once and surfaces as a failed assertion on the flag,
     * rather than as a timeout.
     */
    private fun await(done: (ForgotPasswordUiState) -> Boolean): ForgotPasswordUiState =
        runBlocking { withTimeout(10_000) { viewModel.uiState.first { done(it) || it.error != null } } }

    /**
     * The account is registered on a separate Session that is ended straight away, so this test's
     * own session starts logged out. The OTP is sent and verified, and each step is awaited before
     * the next one runs.
     */
    private fun verifyPhone() {
        Session().run { registerAccount(this, phone, "before123"); end() }
        viewModel.onMobileChange(phone)
        viewModel.sendOtp()
        assertTrue(await { it.otpSent }.otpSent)
        // The !! fails the test here if StandIn.server has no OTP recorded for the number.
        viewModel.onOtpChange(StandIn.server.lastOtp(phone)!!)
        viewModel.verifyOtp()
        assertTrue(await { it.isOtpVerified }.isOtpVerified)
    }

    /**
     * Logs in through a plain AuthRepository instead of the view model, so the result shows only
     * what the server now accepts.
     */
    private fun login(password: String) = runBlocking {
        AuthRepository(AuthApi(session.client()), session.prefs, session.context).login(LoginRequest(phone, password))
    }

    @Test
    fun resetPasswordThenLogInWithIt() {
        verifyPhone()
        viewModel.onNewPasswordChange("after1234")
        viewModel.onConfirmPasswordChange("after1234")
        viewModel.resetPassword()

        val state = await { it.isSuccess }
        // Passing state.error as the message shows the server's reason if the reset did not
        // succeed.
        assertTrue(state.isSuccess, state.error)
        assertIs<Result.Error>(login("before123"))
        assertIs<Result.Success<*>>(login("after1234"))
    }

    @Test
    fun passwordMismatchIsCaughtBeforeAnyRequest() {
        verifyPhone()
        viewModel.onNewPasswordChange("after1234")
        viewModel.onConfirmPasswordChange("after9999")
        viewModel.resetPassword()

        // Read from uiState.value without waiting, because the mismatch must already be set when
        // resetPassword returns. The old password still logging in shows that no reset reached the
        // server.
        val state = viewModel.uiState.value
        assertEquals("Passwords do not match", state.confirmPasswordError)
        assertFalse(state.isLoading || state.isSuccess)
        assertIs<Result.Success<*>>(login("before123"))
    }
}
