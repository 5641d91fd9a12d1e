/*
 * Makes the same checkContent call as CheckOrderDefaultAction, argument for argument, and exposes
 * it as a () -> Unit callback. Every captured value, locked included, is fixed at construction, so
 * a later change to the lock only reaches a newly built instance. The MutableState holders are
 * shared references.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.runtime.MutableState
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.util.BusinessContext
import kotlinx.coroutines.CoroutineScope

internal class CheckOrderDefaultAltAction(
    private val order: SubscriptionOrder,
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
    private val reloadState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Omits the trailing flag and leaves checkContent on its default, unlike the forced
        // actions.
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
            order
        )
    }
}
