/*
 * Loads one bill by its id into a state flow for the detail screen, once on creation and again on
 * each refresh call. Each refresh first marks the state as loading, then replaces the whole state
 * with the fetched bill, the error message, or an empty state that is not loading.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.util.Result

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BillDetailViewModel(
    private val repository: BusinessRepository,
    private val billId: String
) : ViewModel() {
    private val _uiState = MutableStateFlow(BillDetailUiState())
    val uiState: StateFlow<BillDetailUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // Copying keeps any bill already shown while the reload runs, and clears the old error.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            when (val result = repository.getBill(billId)) {
                is Result.Success -> _uiState.value = BillDetailUiState(bill = result.data, isLoading = false)
                is Result.Error -> _uiState.value = BillDetailUiState(error = result.message, isLoading = false)
                else -> _uiState.value = BillDetailUiState(isLoading = false)
            }
        }
    }
}
