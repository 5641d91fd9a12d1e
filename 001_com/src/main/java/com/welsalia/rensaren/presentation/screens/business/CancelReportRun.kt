/*
 * Cancels a report run through the API, then bumps a shared reload counter.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.remote.ReportsApi

internal suspend fun cancelReportRun(
    api: ReportsApi,
    id: String,
    reloadState: MutableState<Int>,
) {
    api.cancel(id)
    // Skipped when cancel throws, so no reload is signalled.
    reloadState.value++
}
