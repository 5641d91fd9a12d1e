/*
 * Registers owner accounts through RegisterViewModel: name, phone, verified OTP and passwords on
 * step 0, then shop details, then the consent dialog. It also supplies freshPhone and
 * registerAccount, which the other auth tests use to create accounts of their own. A success is
 * checked both in SharedPrefs and in the server's store. The refusals covered are a wrong OTP,
 * blank or mismatched fields, and a phone that is already registered.
 */
package com.welsalia.rensaren.auth

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.RegisterRequest
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.auth.RegisterUiState
import com.welsalia.rensaren.presentation.screens.auth.RegisterViewModel
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication

/**
 * Seeded from the clock so that separate runs start at different numbers, and the atomic counter
 * keeps numbers distinct within a run. For example, a counter value of 123 gives "7000000123": a 7
 * followed by nine padded digits, ten digits in all.
 */
private val phones = AtomicLong(System.currentTimeMillis() % 100_000_000)

/** A valid phone number no account uses yet. */
internal fun freshPhone(): String = "7" + (phones.incrementAndGet() % 1_000_000_000).toString().padStart(9, '0')

/** Registers an owner account for [phone] as the app does, which logs [session] in. */
internal fun registerAccount(session: Session, phone: String, password: String) {
    // AuthRepository.register writes into session.prefs and session.context, which is how the
    // given session ends up logged in.
    val api = AuthApi(session.client())
    val result = runBlocking {
        // An OTP has to be sent before register can submit the one taken from
        // StandIn.server.lastOtp, and this assertion stops the test if sending fails.
        assertIs<Result.Success<*>>(api.sendOtp(phone))
        AuthRepository(api, session.prefs, session.context).register(
            RegisterRequest(
                name = "Test Owner", phone = phone, email = null, password = password,
                otp = StandIn.server.lastOtp(phone)!!, shopName = "Test Shop", shopAddress = "1 Test Road, Pune",
                gstNumber = null, establishmentCertPath = null, consentAccepted = true,
            )
        )
    }
    assertIs<Result.Success<*>>(result)
}

class RegisterViewModelTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    private val viewModel = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin.get<RegisterViewModel>()

    /**
     * Same wait as in the other view model tests: the chosen flag, or any error, within 10
     * seconds.
     */
    private fun await(done: (RegisterUiState) -> Boolean): RegisterUiState =
        runBlocking { withTimeout(10_000) { viewModel.uiState.first { done(it) || it.error != null } } }

    private fun sendOtpTo(phone: String) {
        viewModel.onPhoneChange(phone)
        viewModel.sendOtp()
        assertTrue(await { it.isOtpSent }.isOtpSent)
    }

    private fun verifyOtp(otp: String): RegisterUiState {
        viewModel.onOtpChange(otp)
        viewModel.verifyOtp()
        return await { it.isOtpVerified }
    }

    /**
     * Fills step 0 with a name, a verified OTP and matching passwords, advances with nextStep,
     * asserts that step 1 was reached, then fills the shop fields. It does not call register.
     */
    private fun fillAccountAndShop(phone: String) {
        viewModel.onNameChange("Asha Patil")
        sendOtpTo(phone)
        assertTrue(verifyOtp(StandIn.server.lastOtp(phone)!!).isOtpVerified)
        viewModel.onPasswordChange("asha1234")
        viewModel.onConfirmPasswordChange("asha1234")
        viewModel.nextStep()
        assertEquals(1, viewModel.uiState.value.currentStep)
        viewModel.onShopNameChange("Asha Kirana")
        viewModel.onShopAddressChange("4 Station Road, Nagpur")
    }

    /**
     * The first register call only opens the consent dialog. The request goes out after consent is
     * checked and confirmed, and the wait ends on a finished registration or an error.
     */
    private fun registerWithConsent(): RegisterUiState {
        viewModel.register()
        assertTrue(viewModel.uiState.value.showConsentDialog)
        viewModel.onConsentChecked(true)
        viewModel.confirmConsentAndRegister()
        return await { !it.isLoading && it.isRegistered }
    }

    @Test
    fun registersOwnerWithShopPhotoAndCertificate() {
        val phone = freshPhone()
        fillAccountAndShop(phone)
        // The names and bytes are arbitrary; the test only checks that the server stored an image
        // and a certificate for the shop.
        viewModel.onShopImageSelected("front.jpg", byteArrayOf(1, 2, 3), "image/jpeg")
        viewModel.onCertSelected("certificate.pdf", byteArrayOf(4, 5), "application/pdf")

        val state = registerWithConsent()

        assertTrue(state.isRegistered, state.error)
        assertTrue(session.prefs.isLoggedIn)
        assertEquals("owner", session.prefs.accessRole)
        assertEquals("Asha Kirana", session.prefs.shopName)
        // Reads the server's store directly inside tx and finds the one business whose owner has
        // this phone; single fails if there are none or several.
        val shop = StandIn.server.store.tx { businesses.values.single { accounts[it.ownerId]?.phone == phone }.shop }
        assertNotNull(shop.image)
        assertNotNull(shop.establishmentCertificate)
    }

    @Test
    fun wrongOtpIsRefused() {
        sendOtpTo(freshPhone())
        // An OTP the server did not issue is refused, and its message reaches state.error
        // unchanged.
        val state = verifyOtp("000000")
        assertFalse(state.isOtpVerified)
        assertEquals("Invalid OTP", state.error)
    }

    @Test
    fun nextStepCatchesBlankFieldsAndPasswordMismatch() {
        // No name or phone is entered, so a single nextStep reports all three field errors and
        // stays on step 0.
        viewModel.onPasswordChange("asha1234")
        viewModel.onConfirmPasswordChange("asha4321")
        viewModel.nextStep()
        val state = viewModel.uiState.value
        assertEquals(0, state.currentStep)
        assertEquals("Name must be at least 2 characters", state.nameError)
        assertEquals("Phone number is required", state.phoneError)
        assertEquals("Passwords do not match", state.confirmPasswordError)
    }

    @Test
    fun takenPhoneIsRefused() {
        // StandIn.PHONE already belongs to the seed account. Sending and verifying the OTP still
        // work, and only the final register call is refused, without logging the session in.
        fillAccountAndShop(StandIn.PHONE)
        val state = registerWithConsent()
        assertFalse(state.isRegistered)
        assertEquals("This phone number is already registered.", state.error)
        assertFalse(session.prefs.isLoggedIn)
    }
}
