/*
 * Runs a two-step registration form. Step 0 takes personal details and a phone number confirmed by
 * OTP. Step 1 takes shop details and optional files. A consent dialog comes before the final
 * submission. All state is one immutable RegisterUiState in a MutableStateFlow, and every handler
 * replaces it with a modified copy through update while the screen observes uiState. Sending the
 * OTP, verifying it and registering each launch a viewModelScope coroutine that sets a busy flag,
 * calls AuthRepository, then clears the flag and records a message or error.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.model.RegisterRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.util.isValidGST
import com.welsalia.rensaren.presentation.util.isValidPhone
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(private val authRepository: AuthRepository) : ViewModel() {

    /**
     * Private so the screen can only read state; update is the only writer.
     */
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    // Step 0
    fun onNameChange(v: String)            = update { it.copy(name = v, nameError = null) }
    /**
     * Input that is longer than 10 characters or contains a non-digit is silently dropped. For
     * example, "98a" or an 11-digit paste leaves phone unchanged, while an empty string passes so
     * the field can be cleared.
     */
    fun onPhoneChange(v: String) {
        if (v.length <= 10 && v.all(Char::isDigit))
            update { it.copy(phone = v, phoneError = null) }
    }

    /**
     * Email has no error field and is never validated; a blank email is sent as null in
     * performRegistration.
     */
    fun onEmailChange(v: String)           = update { it.copy(email = v) }
    fun onPasswordChange(v: String)        = update { it.copy(password = v, passwordError = null) }
    fun onConfirmPasswordChange(v: String) = update { it.copy(confirmPassword = v, confirmPasswordError = null) }
    /**
     * Editing the OTP does not reset isOtpVerified.
     */
    fun onOtpChange(v: String)             = update { it.copy(otp = v) }

    fun onShopNameChange(v: String)        = update { it.copy(shopName = v, shopNameError = null) }
    fun onShopAddressChange(v: String)     = update { it.copy(shopAddress = v, shopAddressError = null) }
    /**
     * Uppercased on entry so isValidGST always sees upper-case letters.
     */
    fun onGstChange(v: String)             = update { it.copy(gstNumber = v.uppercase(), gstError = null) }
    /**
     * Selecting another file replaces the previous one; the bytes stay in state until
     * registration.
     */
    fun onCertSelected(fileName: String, bytes: ByteArray, mimeType: String) {
        update { it.copy(certFileName = fileName, certBytes = bytes, certMimeType = mimeType) }
    }
    fun removeCert()                       = update { it.copy(certFileName = null, certBytes = null, certMimeType = null) }

    fun onShopImageSelected(fileName: String, bytes: ByteArray, mimeType: String) {
        update { it.copy(shopImageFileName = fileName, shopImageBytes = bytes, shopImageMimeType = mimeType) }
    }

    fun removeShopImage() {
        update { it.copy(shopImageFileName = null, shopImageBytes = null, shopImageMimeType = null) }
    }

    /**
     * Advances only when validateStep0 passes; prevStep goes back without validation and keeps all
     * entered values.
     */
    fun nextStep() { if (validateStep0()) update { it.copy(currentStep = 1) } }
    fun prevStep() { update { it.copy(currentStep = 0) } }

    // ── Validate Step 0 ────────────────────────────────────────────
    private fun validateStep0(): Boolean {
        val s = _uiState.value
        // A one-letter name such as "A" fails here.
        val nameErr   = if (s.name.length < 2) "Name must be at least 2 characters" else null
        val phoneErr  = when {
            s.phone.isBlank()         -> "Phone number is required"
            !s.phone.isValidPhone()   -> "Enter valid 10-digit phone number"
            else                      -> null
        }
        // Unlike the other errors, otpErr only affects the return value and has no field in the
        // copy below.
        val otpErr  = when {
            !s.isOtpVerified -> "Please verify OTP"
            else -> null
        }
        val passErr   = when {
            s.password.isBlank()      -> "Password is required"
            s.password.length < 6     -> "Password must be at least 6 characters"
            else                      -> null
        }
        val confirmErr = when {
            s.confirmPassword.isBlank()  -> "Please confirm password"
            s.confirmPassword != s.password -> "Passwords do not match"
            else -> null
        }
        update { it.copy(nameError = nameErr, phoneError = phoneErr,
            passwordError = passErr, confirmPasswordError = confirmErr) }
        // All five checks must pass for nextStep to move to step 1.
        return nameErr == null && phoneErr == null &&
                passErr == null && confirmErr == null && otpErr == null
    }

    // ── Send OTP ───────────────────────────────────────────────────
    fun sendOtp() {
        val phone = _uiState.value.phone
        // Reuses the validation rule so an invalid number never reaches the repository.
        if (!phone.isValidPhone()) {
            update { it.copy(phoneError = "Enter valid 10-digit phone number") }
            return
        }
        viewModelScope.launch {
            // Clearing message and error first removes any banner left from an earlier action.
            update { it.copy(isSendingOtp = true, message = null, error = null) }
            // Success sets isOtpVerified back to false, so a resent OTP must be verified again.
            // Any other Result case leaves state as it is.
            when (val result = authRepository.sendOtp(phone)) {
                is Result.Success -> update { it.copy(isOtpSent = true, isSendingOtp = false,isOtpVerified = false, message = "OTP Sent to $phone") }
                is Result.Error   -> update { it.copy(isSendingOtp = false, error = result.message) }
                else -> Unit
            }
        }
    }

    // ── Verify OTP ─────────────────────────────────────────────────
    fun verifyOtp() {
        // Phone and OTP are read once here, so the request uses the values present when the button
        // was pressed.
        val s = _uiState.value
        // Only the length is checked here, requiring exactly 6 characters.
        if (s.otp.length != 6) {
            update { it.copy(error = "Enter 6-digit OTP") }
            return
        }
        viewModelScope.launch {
            update { it.copy(isVerifyingOtp = true, message = null, error = null) }
            when (val result = authRepository.verifyOtp(s.phone, s.otp)) {
                is Result.Success -> update { it.copy(
                    isOtpVerified    = true,
                    isVerifyingOtp   = false,
                    message          = "OTP Verified Successfully"
                )}
                is Result.Error -> update { it.copy(
                    isVerifyingOtp = false,
                    error          = result.message
                )}
                else -> Unit
            }
        }
    }

    // ── Validate Step 1 ────────────────────────────────────────────
    private fun validateStep1(): Boolean {
        val s = _uiState.value
        val shopNameErr    = if (s.shopName.length < 2) "Shop name must be at least 2 characters" else null
        // An address under 5 characters, such as "Main" (4), is rejected.
        val shopAddressErr = if (s.shopAddress.length < 5) "Shop address is required" else null
        val gstErr         = when {
            // A blank GST number skips the format check because the field is optional.
            s.gstNumber.isBlank() -> null   // optional
            !s.gstNumber.isValidGST() -> "Invalid GST number"
            else -> null
        }
        update { it.copy(shopNameError = shopNameErr,
            shopAddressError = shopAddressErr, gstError = gstErr) }
        return shopNameErr == null && shopAddressErr == null && gstErr == null
    }

    // ── Register ───────────────────────────────────────────────────
    fun register() {
        // Shop fields are validated first, so the consent dialog never opens over invalid data.
        if (!validateStep1()) return

        // Show consent dialog only if not already accepted
        if (!_uiState.value.consentAccepted) {
            // The checkbox and its error are reset every time the dialog opens.
            update { it.copy(showConsentDialog = true, consentChecked = false, consentError = null) }
            return
        }
        // Already consented — directly register
        performRegistration()
    }
    fun onConsentChecked(checked: Boolean) {
        update { it.copy(consentChecked = checked, consentError = null) }
    }

    /**
     * Dismissing leaves consentAccepted false, so the next register call shows the dialog again.
     */
    fun dismissConsentDialog() {
        update { it.copy(showConsentDialog = false) }
    }

    fun confirmConsentAndRegister() {
        val s = _uiState.value

        // Leaves the dialog open with an error until the box is checked.
        if (!s.consentChecked) {
            update { it.copy(consentError = "Please accept the agreement to continue") }
            return
        }

        // consentAccepted is stored before the request, so retrying after a failed registration
        // goes straight to performRegistration.
        update {
            it.copy(
                showConsentDialog = false,
                consentAccepted   = true,
                consentError      = null
            )
        }

        // Continue with actual registration
        performRegistration()
    }

    private fun performRegistration() {
        // Snapshot taken before launch; edits made while the request runs are not included.
        val s = _uiState.value

        viewModelScope.launch {
            update { it.copy(isLoading = true, message = null, error = null) }

            // Blank email and GST become null, the certificate path is always null with files sent
            // as bytes, and consent fields are fixed because this runs only after consent.
            val request = RegisterRequest(
                name                    = s.name,
                phone                   = s.phone,
                email                   = s.email.takeIf { it.isNotBlank() },
                password                = s.password,
                otp                     = s.otp,
                shopName                = s.shopName,
                shopAddress             = s.shopAddress,
                gstNumber               = s.gstNumber.takeIf { it.isNotBlank() },
                establishmentCertPath   = null,
                establishmentCertBytes  = s.certBytes,
                establishmentCertMimeType = s.certMimeType,
                establishmentCertFileName = s.certFileName,
                shopImageBytes          = s.shopImageBytes,
                shopImageMimeType       = s.shopImageMimeType,
                shopImageFileName       = s.shopImageFileName,
                consentAccepted         = true,
                consentVersion          = "2025-02-28",
            )

            // Success sets isRegistered for the screen to react to. An error keeps all entered
            // data so the user can retry.
            when (val result = authRepository.register(request)) {
                is Result.Success -> update { it.copy(isLoading = false, isRegistered = true) }
                is Result.Error   -> update { it.copy(isLoading = false, error = result.message) }
                else -> Unit
            }
        }
    }

    /**
     * Clears only error; message is left unchanged.
     */
    fun clearError() = update { it.copy(error = null) }
    /**
     * Reads the current value, applies block and writes the result back. Every state change in
     * this class passes through here.
     */
    private fun update(block: (RegisterUiState) -> RegisterUiState) { _uiState.value = block(_uiState.value) }
}
