package com.welsalia.rensaren.presentation.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.model.ResetPasswordRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.util.isValidPhone
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Password reset in three steps: send an OTP to the mobile number, verify it, then set the new
 * password. Field rules match RegisterViewModel.
 */
class ForgotPasswordViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    fun onMobileChange(v: String) {
        // Input over 10 characters or with any non-digit is dropped and the previous value stays.
        if (v.length <= 10 && v.all(Char::isDigit))
            update { it.copy(mobile = v, mobileError = null) }
    }

    fun onOtpChange(v: String)             = update { it.copy(otp = v) }
    fun onNewPasswordChange(v: String)     = update { it.copy(newPassword = v, passwordError = null) }
    fun onConfirmPasswordChange(v: String) = update { it.copy(confirmPassword = v, confirmPasswordError = null) }

    fun sendOtp() {
        val mobile = _uiState.value.mobile
        if (!mobile.isValidPhone()) {
            update { it.copy(mobileError = "Enter valid 10-digit phone number") }
            return
        }
        viewModelScope.launch {
            update { it.copy(isSendingOtp = true, error = null, successMessage = null) }
            when (val result = authRepository.sendOtp(mobile)) {
                // A resend asks for the new code to be verified again.
                is Result.Success -> update { it.copy(otpSent = true, isSendingOtp = false, isOtpVerified = false, successMessage = "OTP Sent to $mobile") }
                is Result.Error   -> update { it.copy(isSendingOtp = false, error = result.message) }
                else -> Unit
            }
        }
    }

    fun verifyOtp() {
        // Mobile and OTP come from this snapshot, so the code is verified against the number shown
        // when the button was pressed.
        val s = _uiState.value
        if (s.otp.length != 6) {
            update { it.copy(error = "Enter 6-digit OTP") }
            return
        }
        viewModelScope.launch {
            update { it.copy(isVerifyingOtp = true, error = null, successMessage = null) }
            when (val result = authRepository.verifyOtp(s.mobile, s.otp)) {
                is Result.Success -> update { it.copy(isOtpVerified = true, isVerifyingOtp = false, successMessage = "OTP Verified Successfully") }
                is Result.Error   -> update { it.copy(isVerifyingOtp = false, error = result.message) }
                else -> Unit
            }
        }
    }

    fun resetPassword() {
        val s = _uiState.value
        // The update button is not disabled while loading, so a second tap is ignored here.
        if (s.isLoading || !s.isOtpVerified) return
        val passErr = when {
            s.newPassword.isBlank()     -> "Password is required"
            s.newPassword.length < 6    -> "Password must be at least 6 characters"
            else                        -> null
        }
        val confirmErr = when {
            s.confirmPassword.isBlank()          -> "Please confirm password"
            s.confirmPassword != s.newPassword   -> "Passwords do not match"
            else                                 -> null
        }
        update { it.copy(passwordError = passErr, confirmPasswordError = confirmErr) }
        if (passErr != null || confirmErr != null) return
        viewModelScope.launch {
            update { it.copy(isLoading = true, error = null, successMessage = null) }
            when (val result = authRepository.resetPassword(ResetPasswordRequest(phone = s.mobile, newPassword = s.newPassword, otp = s.otp))) {
                is Result.Success -> update { it.copy(isLoading = false, isSuccess = true, successMessage = "Password updated. Login with your new password.") }
                is Result.Error   -> update { it.copy(isLoading = false, error = result.message) }
                else -> update { it.copy(isLoading = false) }
            }
        }
    }

    private fun update(block: (ForgotPasswordUiState) -> ForgotPasswordUiState) { _uiState.value = block(_uiState.value) }
}
