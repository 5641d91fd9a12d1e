/*
 * Turns a suspending save call's Result into BusinessViewModel UI state: every outcome clears
 * isSubmitting, and only success sets a message and calls refresh().
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.util.Result

/** Runs [block] and reports its outcome through the UI state of [BusinessViewModel]. */
internal suspend fun <T> BusinessViewModel.saveAndReport(
    block: suspend () -> Result<T>,
    onSuccess: (T) -> Unit,
    successMessage: String,
) {
    when (val result = block()) {
        is Result.Success -> {
            // onSuccess gets the data before the state update and refresh(); a result that is
            // neither Success nor Error only clears isSubmitting.
            onSuccess(result.data)
            _uiState.value = _uiState.value.copy(isSubmitting = false, actionMessage = successMessage)
            refresh()
        }
        is Result.Error -> _uiState.value = _uiState.value.copy(isSubmitting = false, actionError = result.message)
        else -> _uiState.value = _uiState.value.copy(isSubmitting = false)
    }
}
