/*
 * Renders the top entry of a lazy reports list: a full-width row with a title and fixed-size
 * artwork, then a padded ReportSection whose body comes from ReportsCenterStatementSection. It
 * keeps no state of its own. All 23 parameters, from the draft filters and paging state to the
 * run, progress, error, message and export flags, are forwarded by position in the same order. The
 * mutable states are therefore the caller's own objects, not copies.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportPage
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.data.remote.ReportsApi
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.CoroutineScope

// Header item of the reports list: title with artwork, followed by the report section.
@Composable
internal fun LazyItemScope.ReportsCenterHeader(
    draft: ReportFilters,
    draftJsonState: MutableState<String>,
    ratesTextState: MutableState<String>,
    expandedState: MutableState<Boolean>,
    dirty: Boolean,
    validation: String?,
    transactionRevisionState: State<Long>,
    scope: CoroutineScope,
    api: ReportsApi,
    effective: ReportFilters,
    snapshotRevisionState: MutableState<Long>,
    pageState: MutableState<Int>,
    runIdState: MutableState<String?>,
    scroll: LazyListState,
    pending: Boolean,
    access: SharedPrefs,
    runState: MutableState<ReportRun?>,
    creatingState: MutableState<Boolean>,
    exportingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    messageState: MutableState<String?>,
    rowsState: MutableState<ReportPage>,
    exportOpenState: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the width the 72 dp artwork leaves, which keeps the
        // artwork at the row's end.
        Text(
            text = "Your business, in one clear statement",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        ShopObjectArtwork(
            variant = ShopObjectVariant.Reports,
            modifier = Modifier.size(72.dp),
        )
    }
    // Arguments go in by position, and several share a type: four are MutableState<Boolean> and
    // two are MutableState<String?>. Swapping two of the same type here would still compile. The
    // value the call returns is then invoked with this.
    ReportSection(
        modifier = Modifier.padding(top = 16.dp),
        content = {
            ReportsCenterStatementSection(draft, draftJsonState, ratesTextState, expandedState, dirty, validation, transactionRevisionState, scope, api, effective, snapshotRevisionState, pageState, runIdState, scroll, pending, access, runState, creatingState, exportingState, errorState, messageState, rowsState, exportOpenState)(this)
        },
    )
}
