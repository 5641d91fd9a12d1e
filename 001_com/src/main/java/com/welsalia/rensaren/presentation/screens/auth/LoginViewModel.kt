/*
 * Keeps the login form in a StateFlow, checks both fields locally, then sends one login request.
 * The result becomes either a logged-in flag, a general error, or the device-limit fields. Callers
 * read uiState and pass edits through the change methods. After a device-limit error they call
 * markDeviceLimitHandled to take the temporary token. clearError resets every error field,
 * including that token.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Field errors are separate from the general error. A device-limit failure fills errorCode,
 * deviceLimitMessage and temporaryToken instead of error.
 */
data class LoginUiState(
    val phone: String = "",
    val password: String = "",
    val phoneError: String? = null,
    val passwordError: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val errorCode: String? = null,
    val deviceLimitMessage: String? = null,
    val temporaryToken: String? = null,
    val isLoggedIn: Boolean = false
)

class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    /**
     * Callers get a read-only view, so every change goes through this class's update.
     */
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Each edit clears only that field's error, so the message disappears as soon as the user
     * types.
     */
    fun onPhoneChange(v: String)    = update { it.copy(phone = v, phoneError = null) }
    fun onPasswordChange(v: String) = update { it.copy(password = v, passwordError = null) }

    fun login() {
        // Phone and password come from this snapshot, so edits made while the request runs are
        // not sent.
        val s = _uiState.value
        // Both checks run before returning, so two blank fields show both messages at once.
        val phoneErr = if (s.phone.isBlank()) "Phone number is required" else null
        val passErr  = if (s.password.isBlank()) "Password is required" else null
        if (phoneErr != null || passErr != null) {
            update { it.copy(phoneError = phoneErr, passwordError = passErr) }
            return
        }
        // Validation passed, so the request runs in viewModelScope and is cancelled if the view
        // model is cleared.
        viewModelScope.launch {
            update {
                // All four error fields are cleared before the request, so a retry does not keep
                // an earlier device-limit dialog or token. isLoggedIn is not reset here.
                it.copy(isLoading = true, error = null, errorCode = null,
                    deviceLimitMessage = null, temporaryToken = null)
            }
            // On success AuthRepository has already saved the session.
            when (val result = authRepository.login(LoginRequest(phone = s.phone, password = s.password))) {
                is Result.Success -> update { it.copy(isLoading = false, isLoggedIn = true) }
                is Result.Error   -> update {
                    // Only an exact match on the code takes this branch. Because error was cleared
                    // above, it stays null here.
                    if (result.errorCode == DEVICE_LIMIT_REACHED) {
                        it.copy(isLoading = false, errorCode = result.errorCode,
                            deviceLimitMessage = result.message, temporaryToken = result.temporaryToken)
                    } else {
                        // Any other error code shows only the general message.
                        it.copy(isLoading = false, error = result.message)
                    }
                }
                else -> Unit
            }
        }
    }

    /** Closes the device-limit dialog and returns the temporary token for the sessions screen. */
    fun markDeviceLimitHandled(): String? {
        val token = _uiState.value.temporaryToken
        // temporaryToken stays in state after this call. Only clearError removes it.
        update { it.copy(errorCode = null, deviceLimitMessage = null) }
        return token
    }

    fun clearError() = update {
        it.copy(error = null, errorCode = null, deviceLimitMessage = null, temporaryToken = null)
    }

    /**
     * Applies the copy function to the current state and publishes the result as the new value.
     */
    private fun update(block: (LoginUiState) -> LoginUiState) { _uiState.value = block(_uiState.value) }

    private companion object {
        /**
         * Compared with Result.Error.errorCode to detect the device-limit case.
         */
        const val DEVICE_LIMIT_REACHED = "DEVICE_LIMIT_REACHED"
    }
}
