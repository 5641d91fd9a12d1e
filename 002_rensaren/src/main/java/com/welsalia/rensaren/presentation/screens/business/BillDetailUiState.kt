/*
 * Holds the bill detail screen's state, which starts out loading with neither a bill nor an error.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.model.BillModel

data class BillDetailUiState(
    val bill: BillModel? = null,
    val isLoading: Boolean = true,
    val error: String? = null
)
