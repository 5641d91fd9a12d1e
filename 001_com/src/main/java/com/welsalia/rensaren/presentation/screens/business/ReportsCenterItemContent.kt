/*
 * Renders the status area of a reports screen inside a lazy list item. It can show a warning when
 * transactions or filters changed, progress with a cancel button while a run is pending, an error
 * row with retry or reset, any message, a summary of the current run, and a prompt when nothing
 * exists yet. All state is hoisted and passed in as MutableState, so the caller owns it. Buttons
 * either write to that shared state or launch suspend calls on the given scope. Retry only
 * increments reloadState and reloads nothing directly.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportPage
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.data.remote.ReportsApi
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.util.formatDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ReportsCenterItemContent(
    dataChanged: Boolean,
    validation: String?,
    transactionRevisionState: State<Long>,
    scope: CoroutineScope,
    api: ReportsApi,
    effective: ReportFilters,
    snapshotRevisionState: MutableState<Long>,
    pageState: MutableState<Int>,
    runIdState: MutableState<String?>,
    expandedState: MutableState<Boolean>,
    scroll: LazyListState,
    pending: Boolean,
    dirty: Boolean,
    creatingState: MutableState<Boolean>,
    exportingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    messageState: MutableState<String?>,
    runState: MutableState<ReportRun?>,
    rowsState: MutableState<ReportPage>,
    reloadState: MutableState<Int>,
) {
    // Stale report or unapplied filter warning
    if (dataChanged) {
        // The stale-data warning takes precedence, so the filter warning appears only when data
        // has not changed. Regenerating is disabled while a run is pending, an export is running,
        // or validation reports a problem.
        Text("Transactions changed after this report was generated. Generate a new report for updated balances.", color = MaterialTheme.colorScheme.error)
        TextButton(
            onClick = { generateReport(validation, scope, creatingState, exportingState, transactionRevisionState, api, effective, scroll, errorState, messageState, snapshotRevisionState, runState, rowsState, pageState, runIdState, expandedState) },
            enabled = !pending && !exportingState.value && validation == null
        ) { Text("Generate updated report") }
    } else if (dirty) {
        Text("Filters changed. Apply them before exporting.", color = MaterialTheme.colorScheme.error)
    }

    // Preparing status
    if (pending) {
        InlineLoadingIndicator(Modifier.fillMaxWidth())
        val run = runState.value
        // Before the first status arrives, run is null, so the line reads as Preparing with 0
        // rows.
        Text("${run?.status ?: "Preparing"} \u00B7 ${run?.processed ?: 0} rows")
        // Cancel does nothing while runIdState is still null, since there is no run id to send.
        TextButton(
            onClick = { val id = runIdState.value; if (id != null) scope.launch { cancelReportRun(api, id, reloadState) } }
        ) { Text("Cancel report") }
    }

    // Error state
    val err = errorState.value
    if (err != null) {
        Text(err, color = MaterialTheme.colorScheme.error)
        Row {
            TextButton(
                onClick = { reloadState.value = reloadState.value + 1 },
            ) { Text("Retry") }
            // Hidden during export. Local state is cleared first so the screen resets at once, and
            // the previous run is then cancelled in the background without awaiting it.
            if (!exportingState.value) TextButton(
                onClick = {
                    val previous = runIdState.value
                    runIdState.value = null
                    runState.value = null
                    rowsState.value = ReportPage()
                    errorState.value = null
                    if (previous != null) scope.launch { cancelPreviousReportRun(api, previous) }
                }
            ) { Text("New report") }
        }
    }

    // Informational message
    val msg = messageState.value
    if (msg != null) Text(msg, color = MaterialTheme.colorScheme.primary)

    // Run summary
    val run = runState.value
    if (run != null) {
        Text(
            "${reportKinds[run.filters.kind]} \u00B7 ${run.count} rows",
            style = MaterialTheme.typography.titleMedium
        )
        // A null start or end reads as All time or Generation time, and the range is always
        // labelled IST.
        Text(
            "${run.filters.start ?: "All time"} \u2014 ${run.filters.end ?: "Generation time"} \u00B7 IST",
            style = MaterialTheme.typography.bodySmall
        )
        // A missing createdAt shows an em dash instead of a formatted date.
        Text("Generated ${run.createdAt?.let(::formatDate) ?: "\u2014"}", style = MaterialTheme.typography.bodySmall)
        Text(reportFilterDescription(run.filters), style = MaterialTheme.typography.bodySmall)
        // Only failed and cancelled runs show an error line, using the run's own error text when
        // present.
        if (run.status in listOf("failed", "cancelled")) {
            Text(
                run.error ?: "Report ${run.status}. Generate again.",
                color = MaterialTheme.colorScheme.error
            )
        }
    }

    // Empty preview state
    if (run == null && !pending) {
        // Shown only when there is no run and nothing pending. A failed run still counts as a run,
        // so it suppresses this prompt.
        Text("Choose a report, apply filters and preview your statement.")
    }
}
