/*
 * Holds one immutable snapshot of the sessions screen: the device sessions and limits, plus
 * separate loading and error flags for listing sessions and for the add-on purchase flow.
 */
package com.welsalia.rensaren.presentation.screens.sessions

import com.welsalia.rensaren.data.remote.PurchaseAddonResponse
import com.welsalia.rensaren.data.remote.SessionModel

data class SessionsUiState(
    val sessions: List<SessionModel> = emptyList(),
    val maxDevices: Int = 1,
    val addonPrice: Int = 999,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isPurchaseLoading: Boolean = false,
    val purchaseError: String? = null,
    val purchaseSuccess: Boolean = false,
    val pendingRazorpayOrder: PurchaseAddonResponse? = null,
)
