/*
 * Renders the statement controls of the reports center, reading and writing only state holders
 * supplied by the caller. Choosing a kind rewrites the draft filters and resets the rates text,
 * while the date and filter buttons both just expand the filter area. The primary button hands the
 * effective filters and the run, rows, page, error and message states to runReportAction. Export
 * appears only with permission and enables only for a ready, unchanged run.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportPage
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.data.remote.ReportsApi
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.CoroutineScope

/** Report kind, date range, filters, run and export controls of the statement section. */
internal class ReportsCenterStatementSection(
    private val draft: ReportFilters,
    private val draftJsonState: MutableState<String>,
    private val ratesTextState: MutableState<String>,
    private val expandedState: MutableState<Boolean>,
    private val dirty: Boolean,
    private val validation: String?,
    private val transactionRevisionState: State<Long>,
    private val scope: CoroutineScope,
    private val api: ReportsApi,
    private val effective: ReportFilters,
    private val snapshotRevisionState: MutableState<Long>,
    private val pageState: MutableState<Int>,
    private val runIdState: MutableState<String?>,
    private val scroll: LazyListState,
    private val pending: Boolean,
    private val access: SharedPrefs,
    private val runState: MutableState<ReportRun?>,
    private val creatingState: MutableState<Boolean>,
    private val exportingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val messageState: MutableState<String?>,
    private val rowsState: MutableState<ReportPage>,
    private val exportOpenState: MutableState<Boolean>,
) {
    /**
     * The operator form lets callers invoke the section like a composable function.
     */
    @Composable
    operator fun invoke(reportSection: ColumnScope) {
        ReportChoice("Statement", draft.kind, reportKinds) {
            // The new kind goes into draftJsonState through updateDraft on a copied draft, and the
            // rates text is cleared in the same step.
            updateDraft(draftJsonState, draft.copy(kind = it)); ratesTextState.value = ""
        }
        // Null bounds fall back to labels, so a draft with neither start nor end reads "All time —
        // Today · IST".
        SecondaryButton("${draft.start ?: "All time"} — ${draft.end ?: "Today"} · IST", { expandedState.value = true }, icon = Icons.Default.DateRange)
        SecondaryButton("Filters", { expandedState.value = true }, icon = Icons.Default.FilterList)
        // The label says "Refresh data" only when a run exists and the draft is not dirty. The
        // button is disabled while pending, while exporting or whenever validation holds a
        // message.
        PrimaryButton(if (runState.value != null && !dirty) "Refresh data" else "Preview statement", runReportAction(validation, scope, creatingState, exportingState, transactionRevisionState, api, effective, scroll, errorState, messageState, snapshotRevisionState, runState, rowsState, pageState, runIdState, expandedState), enabled = !pending && !exportingState.value && validation == null, icon = Icons.Default.Refresh)
        // Enabling needs run status "ready", no export in progress, a clean draft and nothing
        // pending. The click only sets exportOpenState.
        if (access.can("reports.export")) SecondaryButton("Export", { exportOpenState.value = true }, enabled = runState.value?.status == "ready" && !exportingState.value && !dirty && !pending, icon = Icons.Default.FileDownload)
    }
}
