/*
 * Renders one order row of a lazy list as a full-width outlined card whose body is
 * SubscriptionCardContent. The constructor gathers the overview, lock flag, coroutine scope, API,
 * business context and the screen's shared MutableState holders. Each call passes all of these on
 * unchanged, together with the order at that index.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.BusinessContext

internal class SubscriptionOrderItem(
    private val items: List<SubscriptionOrder>,
    private val mobile: Boolean,
    private val current: SubscriptionOverview,
    private val locked: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: SubscriptionsApi,
    private val requestKey: MutableState<String>,
    private val requestId: MutableState<String>,
    private val context: BusinessContext,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val prepared: MutableState<SubscriptionOrder?>,
    private val reload: MutableState<Int>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val order = items[index]
        // On mobile the card takes MobileDesign's control shape; otherwise it uses the theme's
        // medium shape.
        OutlinedCard(
            Modifier.fillMaxWidth(),
            shape = if (mobile) MobileDesign.controlShape else MaterialTheme.shapes.medium,
            content = {
                SubscriptionCardContent(
                    current, order, mobile, locked, scope, api, requestKey, requestId, context,
                    busy, error, message, prepared, reload, loading,
                )
            },
        )
    }
}
