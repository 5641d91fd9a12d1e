/*
 * Asks the reports API to cancel the run identified by the previous id.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.remote.ReportsApi

internal suspend fun cancelPreviousReportRun(
    api: ReportsApi,
    previous: String,
) {
    api.cancel(previous)
}
