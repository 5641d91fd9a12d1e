/*
 * Either rechecks a pending order or records a selection. With a pending order it makes the same
 * forced checkContent call as CheckOrderForcedAction and stops. Without one it stores item in
 * selectedState and copies the current period into selectedPeriodState. Pending and item are fixed
 * at construction, but the period is read only when the action runs.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.runtime.MutableState
import com.welsalia.rensaren.data.model.SubscriptionItem
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.util.BusinessContext
import kotlinx.coroutines.CoroutineScope

internal class PendingOrSelectAction(
    private val pending: SubscriptionOrder?,
    private val item: SubscriptionItem,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val messageState: MutableState<String?>,
    private val api: SubscriptionsApi,
    private val context: BusinessContext,
    private val preparedState: MutableState<SubscriptionOrder?>,
    private val requestKeyState: MutableState<String>,
    private val requestIdState: MutableState<String>,
    private val reloadState: MutableState<Int>,
    private val selectedState: MutableState<SubscriptionItem?>,
    private val periodState: MutableState<String>,
    private val selectedPeriodState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val targetOrder = pending
        // A non-null pending order takes precedence over item, and the return leaves both
        // selection states as they were.
        if (targetOrder != null) {
            checkContent(
                locked,
                scope,
                busyState,
                errorState,
                messageState,
                api,
                context,
                preparedState,
                requestKeyState,
                requestIdState,
                reloadState,
                targetOrder,
                true
            )
            return
        }
        selectedState.value = item
        // The period is read at call time, so if periodState holds "a" when invoked,
        // selectedPeriodState becomes "a".
        selectedPeriodState.value = periodState.value
    }
}
