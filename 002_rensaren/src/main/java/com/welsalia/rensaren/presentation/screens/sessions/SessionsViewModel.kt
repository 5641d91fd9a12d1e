/*
 * Drives the sessions screen by calling SessionApi and publishing each outcome as a new
 * SessionsUiState copy through one StateFlow. The session list loads on creation and loads again
 * after a session is terminated or a purchase is verified. Buying is two steps: purchaseAddon
 * obtains an order and stores it as pendingRazorpayOrder, then onPaymentSuccess sends the payment
 * identifiers with that order's count for verification. Each step clears its own error before
 * calling the API.
 */
package com.welsalia.rensaren.presentation.screens.sessions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.remote.SessionApi
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * tempToken may be null and is passed unchanged to every SessionApi call.
 */
class SessionsViewModel(
    private val sessionApi: SessionApi,
    private val tempToken: String?,
) : ViewModel() {

    /**
     * Every update replaces the whole state with a copy, so fields a step does not name keep their
     * previous values.
     */
    private val _uiState = MutableStateFlow(SessionsUiState())
    val uiState: StateFlow<SessionsUiState> = _uiState.asStateFlow()

    /**
     * The list starts loading as soon as the view model is built, without any call from the
     * screen.
     */
    init {
        fetchSessions()
    }

    fun fetchSessions() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            when (val res = sessionApi.getSessions(tempToken)) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(
                        sessions = res.data.sessions,
                        maxDevices = res.data.maxDevices,
                        addonPrice = res.data.addonPrice,
                        isLoading = false,
                    )
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = res.message)
                }
                else -> {}
            }
        }
    }

    fun terminateSession(sessionId: String) {
        viewModelScope.launch {
            // On success isLoading stays true here, because the follow-up fetchSessions sets it
            // again and clears it once the list arrives.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            when (val res = sessionApi.terminateSession(sessionId, tempToken)) {
                is Result.Success -> {
                    // Refetch the list
                    fetchSessions()
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = res.message)
                }
                else -> {}
            }
        }
    }

    fun purchaseAddon(count: Int) {
        viewModelScope.launch {
            // Clearing any earlier order first means a stale order cannot remain in state while a
            // new one is being requested.
            _uiState.value = _uiState.value.copy(
                isPurchaseLoading = true,
                purchaseError = null,
                pendingRazorpayOrder = null,
            )
            when (val res = sessionApi.purchaseAddon(count, tempToken)) {
                is Result.Success -> {
                    // The returned order is kept until onPaymentSuccess reads it, and
                    // purchaseError stays null from the reset above.
                    _uiState.value = _uiState.value.copy(
                        isPurchaseLoading = false,
                        pendingRazorpayOrder = res.data,
                    )
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(isPurchaseLoading = false, purchaseError = res.message)
                }
                else -> {}
            }
        }
    }

    fun onPaymentSuccess(razorpayOrderId: String, razorpayPaymentId: String, razorpaySignature: String) {
        // With no pending order the call does nothing. The order is captured here because the
        // state copy below clears it, and its count is still needed for verification.
        val order = _uiState.value.pendingRazorpayOrder ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isPurchaseLoading = true,
                purchaseError = null,
                pendingRazorpayOrder = null,
            )
            when (val verifyRes = sessionApi.verifyPurchase(
                razorpayOrderId,
                razorpayPaymentId,
                razorpaySignature,
                order.count,
                tempToken
            )) {
                is Result.Success -> {
                    // purchaseSuccess stays true until clearPurchaseState resets it, and the
                    // refetch updates maxDevices and the sessions list.
                    _uiState.value = _uiState.value.copy(isPurchaseLoading = false, purchaseSuccess = true)
                    fetchSessions() // refresh and update max devices
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(isPurchaseLoading = false, purchaseError = verifyRes.message)
                }
                else -> {}
            }
        }
    }

    fun clearPurchaseState() {
        // Resets only the purchase fields, leaving the session list, limits and isLoading
        // untouched.
        _uiState.value = _uiState.value.copy(
            purchaseError = null,
            purchaseSuccess = false,
            pendingRazorpayOrder = null
        )
    }
}
