/*
 * Holds one immutable snapshot of the defaulter detail screen: the loaded record with its loading
 * and error flags, plus the settlement order, dialog visibility, verification progress and
 * outcome.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.SettlementOrderResponse

data class DefaulterDetailUiState(
    val defaulter: DefaulterModel? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    // Settlement
    val settlementOrder: SettlementOrderResponse? = null,
    val isCreatingOrder: Boolean = false,
    val settlementError: String? = null,
    val isVerifyingPayment: Boolean = false,
    val settlementSuccess: Boolean = false,
    val showSettlementDialog: Boolean = false
)
