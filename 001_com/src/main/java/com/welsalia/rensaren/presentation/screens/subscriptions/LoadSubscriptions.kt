/*
 * Runs a single fetch of the subscription overview and reports the outcome through Compose states
 * owned by the caller, which the UI can read while the suspend call is in progress.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.util.Result

internal suspend fun loadSubscriptions(
    api: SubscriptionsApi,
    loading: MutableState<Boolean>,
    overview: MutableState<SubscriptionOverview?>,
    loadError: MutableState<String?>
) {
    loading.value = true
    when (val result = api.overview()) {
        is Result.Success -> {
            overview.value = result.data
            loadError.value = null
        }
        is Result.Error -> {
            // On failure, any overview loaded earlier stays in place, so old data can show next to
            // the error message.
            loadError.value = result.message
        }
        else -> {
            // Any Result case other than Success or Error gets this fixed message.
            loadError.value = "Unable to load subscriptions. Please retry."
        }
    }
    loading.value = false
}
