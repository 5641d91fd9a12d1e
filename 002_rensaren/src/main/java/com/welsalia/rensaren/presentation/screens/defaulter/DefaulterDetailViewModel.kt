/*
 * Drives the defaulter detail screen by running repository calls in viewModelScope and publishing
 * each outcome as a copied DefaulterDetailUiState through a read-only StateFlow. Loading starts at
 * construction and repeats after a verified settlement. Settlement runs in order:
 * initiateSettlement creates an order and opens the dialog, then the payment result arrives
 * through onPaymentSuccess or onPaymentFailed, and success is verified with the repository.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DefaulterDetailViewModel(
    private val defaulterRepository: DefaulterRepository,
    private val defaulterId: String
) : ViewModel() {

    private val _uiState = MutableStateFlow(DefaulterDetailUiState())
    val uiState: StateFlow<DefaulterDetailUiState> = _uiState.asStateFlow()

    init {
        loadDefaulter()
    }

    fun loadDefaulter() {
        viewModelScope.launch {
            // Clears the old error before fetching so a retry does not keep showing it; any
            // defaulter already loaded stays in state meanwhile.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            when (val result = defaulterRepository.getDefaulter(defaulterId)) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        defaulter = result.data
                    )
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = result.message
                    )
                }
                else -> {}
            }
        }
    }

    fun initiateSettlement() {
        viewModelScope.launch {
            // The previous settlementError is cleared here and set again only on failure.
            _uiState.value = _uiState.value.copy(isCreatingOrder = true, settlementError = null)
            when (val result = defaulterRepository.createSettlementOrder(defaulterId)) {
                is Result.Success -> {
                    // The dialog opens only once the order is in state, so it has an order to
                    // show.
                    _uiState.value = _uiState.value.copy(
                        isCreatingOrder = false,
                        settlementOrder = result.data,
                        showSettlementDialog = true
                    )
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isCreatingOrder = false,
                        settlementError = result.message
                    )
                }
                else -> {}
            }
        }
    }

    fun onPaymentSuccess(razorpayOrderId: String, razorpayPaymentId: String, razorpaySignature: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isVerifyingPayment = true, settlementError = null)
            when (val result = defaulterRepository.verifySettlement(
                razorpayOrderId,
                razorpayPaymentId,
                razorpaySignature
            )) {
                is Result.Success -> {
                    // Closes the dialog but keeps settlementOrder; settlementSuccess stays true
                    // afterwards because no method here resets it.
                    _uiState.value = _uiState.value.copy(
                        isVerifyingPayment = false,
                        settlementSuccess = true,
                        showSettlementDialog = false
                    )
                    // Launches a separate coroutine that sets isLoading back to true and refetches
                    // the record.
                    loadDefaulter()
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isVerifyingPayment = false,
                        settlementError = result.message
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Records the reason only, leaving showSettlementDialog and settlementOrder as they were.
     */
    fun onPaymentFailed(reason: String) {
        _uiState.value = _uiState.value.copy(
            settlementError = reason
        )
    }

    /**
     * Drops the order with the dialog, so another settlement needs a fresh initiateSettlement
     * call.
     */
    fun dismissSettlementDialog() {
        _uiState.value = _uiState.value.copy(
            showSettlementDialog = false,
            settlementOrder = null
        )
    }

    /**
     * Clears both error fields together; defaulter and settlementOrder are unchanged.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, settlementError = null)
    }
}
