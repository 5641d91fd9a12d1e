/*
 * Renders one row of a lazy subscription list. It looks up the item by index and finds an order
 * for the same plan that is still pending or creating. It then works out whether buying is allowed
 * and hands a remembered PendingOrSelectAction to SubscriptionCard. The constructor holds the
 * screen's shared MutableState holders, which the action receives so it can update busy, error,
 * message, prepared order, reload counter and selection.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welsalia.rensaren.data.model.SubscriptionItem
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.util.BusinessContext

internal class SubscriptionItemContent(
    private val items: List<SubscriptionItem>,
    private val current: SubscriptionOverview,
    private val locked: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: SubscriptionsApi,
    private val requestKey: MutableState<String>,
    private val requestId: MutableState<String>,
    private val context: BusinessContext,
    private val period: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val prepared: MutableState<SubscriptionOrder?>,
    private val reload: MutableState<Int>,
    private val selected: MutableState<SubscriptionItem?>,
    private val selectedPeriod: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // An order for the same plan that is still being processed.
        val latestPending = current.orders.firstOrNull { order ->
            order.kind == item.kind && order.targetId == item.targetId && order.status in setOf("pending", "creating")
        }
        val chosenPeriod = period.value
        // Buying needs the overview enabled, the screen unlocked, no load in progress and no load
        // error; a non-null loadError alone disables it.
        val canBuy = current.enabled && !locked && !loading.value && loadError.value == null
        // busy, error, message, prepared, reload, selected and selectedPeriod are not keys, so the
        // remembered action keeps the holders it was first built with until a listed key changes.
        val buy = remember(latestPending, locked, scope, api, requestKey, requestId, context, item, period) {
            PendingOrSelectAction(
                latestPending, item, locked, scope, busy, error, message, api, context, prepared, requestKey, requestId, reload,
                selected, period, selectedPeriod,
            )
        }
        SubscriptionCard(item, chosenPeriod, canBuy, latestPending != null, buy)
    }
}
