/*
 * Runs the reports center: the draft filters live as a JSON string in saveable state, a panel
 * shows only the filters the chosen kind keeps, and a report run is created on the server, polled
 * until it finishes, then paged, sorted and exported. generateReport creates a run and stores its
 * id. ReportsCenterContent keys two effects on that id: one polls the run's status every 700 ms,
 * and one loads the current page of rows once the status is "ready". Exports work the same way:
 * create the export, poll it every 500 ms, download it, then give the bytes to the file manager.
 * The header, filter panel, status item and dialogs all share MutableState holders. The creating
 * and exporting flags stop a run and an export from starting while the other is busy.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.ReportColumn
import com.welsalia.rensaren.data.model.ReportExport
import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportPage
import com.welsalia.rensaren.data.model.ReportRow
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.data.model.ReportSource
import com.welsalia.rensaren.data.model.applicable
import com.welsalia.rensaren.data.remote.CustomerGroup
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.data.remote.ReportsApi
import com.welsalia.rensaren.data.remote.appJson
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.ReportFileManager
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.presentation.util.rememberReportFileManager
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The statements the reports center can run, by the kind the server knows them as. */
internal val reportKinds: Map<String, String> = linkedMapOf(
    "outstanding" to "Outstanding balances",
    "sales" to "Sales",
    "purchase" to "Purchases",
    "gst" to "GST summary",
    "payments" to "Payments",
    "expenses" to "Expenses",
    "defaulters" to "Defaulters",
    "all" to "All transactions",
)

/**
 * Transaction types offered for each kind. For a kind with no entry, the Types row shows no chips,
 * because the panel falls back to an empty list with orEmpty.
 */
private val reportTypes = mapOf(
    "sales" to listOf("sale", "sale_return"),
    "purchase" to listOf("purchase", "purchase_return"),
    "gst" to listOf("sale", "purchase", "sale_return", "purchase_return"),
    "payments" to listOf("you_got", "you_gave", "bill_receipt", "bill_payment"),
    "all" to listOf("sale", "purchase", "sale_return", "purchase_return", "you_got", "you_gave", "credit_note", "debit_note"),
)
/**
 * Payment modes offered to every kind whose filters keep the modes list.
 */
private val reportModes = listOf("cash", "credit", "mixed", "upi", "bank", "card")
/**
 * Bill statuses for the statement kinds; the defaulters kind uses its own list below instead.
 */
private val billStatuses = listOf("paid", "partial", "unpaid", "cancelled")
private val defaulterStatuses = listOf("pending", "approved", "settled", "closed")

/** Statuses pass at most this many party ids and groups to a report. */
private const val REPORT_SELECTION_LIMIT = 100

/** The draft filters live as JSON in saveable state, so they survive leaving the module. */
internal fun updateDraft(draftJsonState: MutableState<String>, filters: ReportFilters) {
    // Each edit replaces the whole JSON string. ReportsCenterContent decodes the draft again,
    // keyed on that string, so what it reads is always the last value written here.
    draftJsonState.value = appJson.encodeToString(ReportFilters.serializer(), filters)
}

/** A cell as the column's type shows it: money, dates and rates formatted, the rest as sent. */
internal fun reportCell(row: ReportRow, column: ReportColumn): String {
    // A column key the row does not carry shows as empty text, and every type branch below then
    // leaves it empty.
    val value = row.cells[column.key].orEmpty()
    // Example: a "percent" cell "18.0" parses to 18.0 and shows "18%", while "12.5" shows "12.5%".
    // A "money" cell that does not parse as a number stays as sent.
    return when (column.type) {
        "money" -> value.toDoubleOrNull()?.let(::formatCurrency) ?: value
        "date" -> if (value.isBlank()) value else formatDate(value)
        "percent" -> value.toDoubleOrNull()?.let { "${it.toString().removeSuffix(".0")}%" } ?: value
        else -> value
    }
}

/** One line naming the filters a run applied, or "No filters" when none narrow it. */
internal fun reportFilterDescription(filters: ReportFilters): String {
    // Parts are added in a fixed order, so the same filters always give the same line.
    val parts = buildList {
        if (filters.customerIds.isNotEmpty()) add("${filters.customerIds.size} parties")
        if (filters.groups.isNotEmpty() || filters.includeUngrouped) {
            // Example: groups ["retail"] with includeUngrouped gives "Groups: retail, ungrouped".
            // Ungrouped alone gives "Groups: ungrouped".
            add("Groups: " + (filters.groups + if (filters.includeUngrouped) listOf("ungrouped") else emptyList()).joinToString(", "))
        }
        if (filters.types.isNotEmpty()) add("Types: " + filters.types.joinToString(", ") { reportLabel(it) })
        if (filters.modes.isNotEmpty()) add("Modes: " + filters.modes.joinToString(", ") { reportLabel(it) })
        if (filters.statuses.isNotEmpty()) add("Statuses: " + filters.statuses.joinToString(", ") { reportLabel(it) })
        // "all" adds nothing. Any value other than "registered" is shown as Unregistered.
        if (filters.registration != "all") add(if (filters.registration == "registered") "GST registered" else "Unregistered")
        // Example: gstRates [5.0, 12.5] gives "GST 5%, 12.5%".
        if (filters.gstRates.isNotEmpty()) add("GST " + filters.gstRates.joinToString(", ") { "${it.toString().removeSuffix(".0")}%" })
        if (filters.minAmount != null || filters.maxAmount != null) {
            // An open bound shows as "any". Example: only maxAmount set gives "Amount any – "
            // followed by the formatted maximum.
            add("Amount ${filters.minAmount?.let(::formatCurrency) ?: "any"} – ${filters.maxAmount?.let(::formatCurrency) ?: "any"}")
        }
        if (filters.state.isNotBlank()) add("State: ${filters.state}")
        // Only the defaulters kind has a date basis, and only a basis other than "added" is worth
        // naming.
        if (filters.kind == "defaulters" && filters.dateBasis != "added") add("Dated by last update")
    }
    // Example: one customer and the "sale" type give "1 parties · Types: Sale". A draft with
    // nothing narrowing it gives "No filters".
    return parts.ifEmpty { listOf("No filters") }.joinToString(" · ")
}

/**
 * Example: "sale_return" becomes "Sale return" and "upi" becomes "Upi".
 */
private fun reportLabel(value: String): String =
    value.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Why the draft cannot run yet, or null when it can. */
private fun reportValidation(draft: ReportFilters, ratesText: String): String? = when {
    // The first failing check wins, in this order: dates, amounts, rate text, party count. Start
    // and end are compared with their natural ordering.
    draft.start != null && draft.end != null && draft.start > draft.end -> "The start date must be on or before the end date."
    draft.minAmount != null && draft.maxAmount != null && draft.minAmount > draft.maxAmount -> "The minimum amount must not exceed the maximum."
    // Rates are checked from the typed text rather than the draft, because the panel only stores
    // rates that parse. Example: "5, x" fails here while the draft still holds the last good
    // rates.
    parseRates(ratesText) == null -> "Enter GST rates as numbers separated by commas, for example 5, 12, 18."
    // A draft over the limit still shows and edits normally, but it cannot run until parties are
    // removed.
    draft.customerIds.size > REPORT_SELECTION_LIMIT -> "Choose up to $REPORT_SELECTION_LIMIT parties."
    else -> null
}

/**
 * Splits on commas, trims, drops empty pieces and a trailing %, and returns null as soon as one
 * piece is not a number. Example: "5%, 12,,18" gives [5.0, 12.0, 18.0]; blank text gives an empty
 * list, which is valid.
 */
private fun parseRates(text: String): List<Double>? =
    text.split(',').map(String::trim).filter(String::isNotEmpty).map { it.removeSuffix("%").trim().toDoubleOrNull() ?: return null }

/** Whether [kind] keeps a filter, read from [applicable] so the panel and the request agree. */
private fun scoped(kind: String, sample: ReportFilters.() -> ReportFilters, kept: ReportFilters.() -> Boolean): Boolean =
    ReportFilters(kind = kind).sample().applicable().kept()

/**
 * Runs a report: cancels the previous run, creates a new one with the effective filters and
 * resets the preview to its first page. Status and rows are then loaded by ReportsCenterContent.
 */
internal fun generateReport(
    validation: String?,
    scope: CoroutineScope,
    creatingState: MutableState<Boolean>,
    exportingState: MutableState<Boolean>,
    transactionRevisionState: State<Long>,
    api: ReportsApi,
    effective: ReportFilters,
    scroll: LazyListState,
    errorState: MutableState<String?>,
    messageState: MutableState<String?>,
    snapshotRevisionState: MutableState<Long>,
    runState: MutableState<ReportRun?>,
    rowsState: MutableState<ReportPage>,
    pageState: MutableState<Int>,
    runIdState: MutableState<String?>,
    expandedState: MutableState<Boolean>,
) {
    // Does nothing while the draft is invalid or a run or export is in progress, so repeated taps
    // start at most one create.
    if (validation != null || creatingState.value || exportingState.value) return
    // The old id is read before launching, so the run that gets cancelled is the one shown at the
    // tap.
    val previous = runIdState.value
    creatingState.value = true
    errorState.value = null
    messageState.value = null
    scope.launch {
        try {
            // The previous run is cancelled before the new one is created, inside the try, so the
            // creating flag is still cleared if this step throws.
            if (previous != null) cancelPreviousReportRun(api, previous)
            // The revision is read before the create call. A transaction saved while the run is
            // being created leaves the snapshot behind the current revision, so dataChanged turns
            // true once the run is ready.
            val revision = transactionRevisionState.value
            when (val result = api.create(effective)) {
                is Result.Success -> {
                    // The old run and rows are cleared and the page is reset before the new id is
                    // stored. The effects keyed on the id then start from an empty preview on page
                    // 1.
                    snapshotRevisionState.value = revision
                    runState.value = null
                    rowsState.value = ReportPage()
                    pageState.value = 1
                    runIdState.value = result.data.id
                    // Collapses the filter panel so the new run's status and rows are in view.
                    expandedState.value = false
                    // The list waits for its first layout before it scrolls, so this goes on its own.
                    scope.launch { scrollToTopLabel(scroll) }
                }
                is Result.Error -> errorState.value = result.message
                // Loading is not a final answer and changes nothing.
                Result.Loading -> Unit
            }
        } finally {
            // Clears the flag on success, error, exception or cancellation alike, so the Run
            // action never stays blocked.
            creatingState.value = false
        }
    }
}

/** generateReport as a click handler. */
internal fun runReportAction(
    validation: String?,
    scope: CoroutineScope,
    creatingState: MutableState<Boolean>,
    exportingState: MutableState<Boolean>,
    transactionRevisionState: State<Long>,
    api: ReportsApi,
    effective: ReportFilters,
    scroll: LazyListState,
    errorState: MutableState<String?>,
    messageState: MutableState<String?>,
    snapshotRevisionState: MutableState<Long>,
    runState: MutableState<ReportRun?>,
    rowsState: MutableState<ReportPage>,
    pageState: MutableState<Int>,
    runIdState: MutableState<String?>,
    expandedState: MutableState<Boolean>,
): () -> Unit = {
    generateReport(validation, scope, creatingState, exportingState, transactionRevisionState, api, effective, scroll, errorState, messageState, snapshotRevisionState, runState, rowsState, pageState, runIdState, expandedState)
}

/**
 * Exports the run in [format], waits for the server to finish it, downloads it and hands it to
 * [files] (a save dialog, or a temporary file opened when [share]). Returns the message to show.
 */
internal suspend fun exportReport(
    api: ReportsApi,
    files: ReportFileManager,
    runId: String,
    format: String,
    share: Boolean,
    workState: MutableState<ReportExport?>,
): Result<String?> {
    // Creates the export job. An error from the server is returned as it came.
    var work = when (val created = api.export(runId, format)) {
        is Result.Success -> created.data
        is Result.Error -> return created
        // A Loading answer is treated as a failed export.
        Result.Loading -> return Result.Error("Export failed")
    }
    // Publishes each known state of the job, so the dialog can show how many rows are processed.
    workState.value = work
    // Polls until the job reaches one of its three final statuses. Any other status, including an
    // unknown one, keeps polling.
    while (work.status !in listOf("ready", "failed", "cancelled")) {
        delay(EXPORT_POLL_MILLIS)
        work = when (val status = api.exportStatus(runId, work.id)) {
            is Result.Success -> status.data
            is Result.Error -> return status
            // A Loading answer keeps the last known job and polls again after the next delay.
            Result.Loading -> work
        }
        workState.value = work
    }
    // Failed and cancelled jobs end here. Example: a "cancelled" job without an error text gives
    // "Export cancelled.".
    if (work.status != "ready") return Result.Error(work.error ?: "Export ${work.status}.")
    val bytes = when (val downloaded = api.download(runId, work)) {
        is Result.Success -> downloaded.data
        is Result.Error -> return downloaded
        Result.Loading -> return Result.Error("Download failed. Check your connection and retry.")
    }
    // Fallbacks apply when the server gives no file name or MIME type. Example: a "csv" export
    // with neither is saved as report.csv with text/csv.
    val name = work.fileName ?: "report.$format"
    val mime = work.mime ?: if (format == "pdf") "application/pdf" else "text/csv"
    // The file manager's answer is the message to show, and it may be null.
    return Result.Success(files.save(bytes, name, mime, share, "Report"))
}

/**
 * Run status is polled at 700 ms and export status at 500 ms.
 */
private const val STATUS_POLL_MILLIS = 700L
private const val EXPORT_POLL_MILLIS = 500L

/** A titled card holding one part of the reports center. */
@Composable
internal fun ReportSection(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Full width card with 16 dp padding and 10 dp between children; the caller supplies the title
    // inside the content.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** A labelled choice among [options] (value to title), shown as a button with a menu. */
@Composable
internal fun ReportChoice(label: String, value: String, options: Map<String, String>, onSelect: (String) -> Unit) {
    // Each choice keeps its own menu state, so opening one menu does not open another.
    val open = remember { mutableStateOf(false) }
    Box {
        // The button shows the title for the current value, or the value made readable when the
        // options lack it. Example: a sort value "date" missing from the columns shows "Sort by:
        // Date".
        SecondaryButton("$label: ${options[value] ?: reportLabel(value)}", { open.value = true }, Modifier.fillMaxWidth())
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            options.forEach { (key, title) ->
                DropdownMenuItem(text = { Text(title) }, onClick = { open.value = false; onSelect(key) })
            }
        }
    }
}

/** A selected party the active group filter leaves out; it can still be unselected. */
@Composable
internal fun LazyItemScope.excludedCustomerRow(customer: CustomerModel, selected: List<String>, onChange: (List<String>) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The row exists only for selected parties, so the box is always checked and unchecking
        // removes just this id.
        Checkbox(checked = true, onCheckedChange = { onChange(selected - customer.id) })
        Column(Modifier.weight(1f)) {
            Text(customer.name)
            Text("Not in the selected groups · ${customer.group ?: "Ungrouped"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }
}

/** A selected party id that no longer loads (deleted or not visible); it can be unselected. */
@Composable
internal fun LazyItemScope.unavailableRow(id: String, selected: List<String>, onChange: (List<String>) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Same as the excluded row, but only the id is known, so no name or group can show.
        Checkbox(checked = true, onCheckedChange = { onChange(selected - id) })
        Text("Unavailable party", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
    }
}

/** Every customer group with its size, gathered from the paged customer list. */
private suspend fun loadCustomerGroups(api: ManagementApi): Result<List<CustomerGroup>> {
    // Keys are the trimmed, lowercased group; each value is the first spelling seen and a count.
    // Example: "Retail" and " retail " both count under "retail", shown as "Retail", count 2.
    val counts = LinkedHashMap<String, Pair<String, Int>>()
    var page = 1
    while (true) {
        // Reads every page of the unfiltered customer list in order, so a large list costs one
        // request per page.
        when (val result = api.customers("", page)) {
            is Result.Success -> {
                result.data.items.forEach { customer ->
                    val label = customer.group.orEmpty().trim()
                    val value = label.lowercase()
                    val (shown, count) = counts[value] ?: (label to 0)
                    counts[value] = shown to count + 1
                }
                // A reply without meta counts as a single page.
                if (page >= (result.data.meta?.totalPages ?: 1)) break
                page++
            }
            is Result.Error -> return result
            // A Loading answer counts as a failure, so the loop cannot run forever.
            Result.Loading -> return Result.Error("Could not load groups")
        }
    }
    // Customers with a blank group gather under the value "" and the label "Ungrouped". Groups are
    // sorted by label, ignoring case.
    return Result.Success(counts.map { (value, entry) -> CustomerGroup(value, entry.first.ifBlank { "Ungrouped" }, entry.second) }.sortedBy { it.label.lowercase() })
}

/** The party picker of the filters, fed page by page from the customer list. */
@Composable
private fun ReportCustomerPicker(draft: ReportFilters, onChange: (List<String>) -> Unit, onDismiss: () -> Unit) {
    val api = rememberManagementApi()
    val query = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(1) }
    val items = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val more = remember { mutableStateOf(false) }
    val retry = remember { mutableStateOf(0) }
    val selectedRecords = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val checkingSelection = remember { mutableStateOf(true) }
    val selectionError = remember { mutableStateOf<String?>(null) }
    // Reruns when the search, page or retry changes. Page 1 waits 250 ms first, so each keystroke
    // restarts the effect and cancels the previous wait before any request goes out.
    LaunchedEffect(query.value, page.value, retry.value) {
        loading.value = true
        error.value = null
        if (page.value == 1) delay(250)
        when (val result = api.customers(query.value, page.value)) {
            is Result.Success -> {
                // Page 1 replaces the list. Later pages append only ids not already listed, so
                // rows that shift between pages are not shown twice.
                items.value = if (page.value == 1) result.data.items else items.value + result.data.items.filter { c -> items.value.none { it.id == c.id } }
                // More pages remain while the page is below totalPages; without meta there are
                // none.
                more.value = page.value < (result.data.meta?.totalPages ?: 1)
            }
            is Result.Error -> error.value = result.message
            Result.Loading -> Unit
        }
        // Cleared on both success and error, so the retry and load-more controls come back.
        loading.value = false
    }
    // Selected parties are looked up once, so their names and groups show before they page in.
    LaunchedEffect(retry.value) {
        // Keyed only on retry, so the selection is looked up when the picker opens and on Retry,
        // not on every search.
        checkingSelection.value = true
        selectionError.value = null
        val found = mutableListOf<CustomerModel>()
        for (id in draft.customerIds) {
            // One request per selected id, in order. Up to the 100-party limit, that is one
            // request each.
            when (val result = api.customer(id)) {
                is Result.Success -> found += result.data
                is Result.Error -> if (result.code != 404) { selectionError.value = result.message; break }
                Result.Loading -> Unit
            }
        }
        selectedRecords.value = found
        checkingSelection.value = false
    }
    ReportPickerDialog(onDismiss) {
        // The content function returns a composable, which is invoked at once.
        ReportCustomerPickerContent(
            draft.customerIds, draft.groups, draft.includeUngrouped, onChange, selectionError, retry, query, page,
            selectedRecords, checkingSelection, items, loading, error, more, onDismiss,
        )()
    }
}

/**
 * Loads every group once per open or retry; the search text filters that list in the content
 * rather than on the server.
 */
@Composable
private fun ReportGroupPicker(draft: ReportFilters, onChange: (List<String>, Boolean) -> Unit, onDismiss: () -> Unit) {
    val api = rememberManagementApi()
    val query = remember { mutableStateOf("") }
    val groups = remember { mutableStateOf<List<CustomerGroup>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableStateOf(0) }
    LaunchedEffect(retry.value) {
        loading.value = true
        error.value = null
        // Groups come from walking all customer pages, so this can take several requests before
        // anything shows.
        when (val result = loadCustomerGroups(api)) {
            is Result.Success -> groups.value = result.data
            is Result.Error -> error.value = result.message
            Result.Loading -> Unit
        }
        loading.value = false
    }
    ReportPickerDialog(onDismiss) {
        ReportGroupPickerContent(draft.groups, draft.includeUngrouped, onChange, query, groups, loading, error, retry, onDismiss)
    }
}

@Composable
private fun ReportPickerDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The platform's default width is turned off so the Surface's 60 percent width applies.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.6f), shape = MaterialTheme.shapes.large) { content() }
    }
}

/** A row of toggles for one list filter. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReportToggleRow(label: String, options: List<String>, selected: List<String>, onChange: (List<String>) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option in selected,
                onClick = { onChange(if (option in selected) selected - option else selected + option) },
                label = { Text(reportLabel(option)) },
            )
        }
    }
}

/** The date range and the filters that apply to the draft's kind. */
@Composable
private fun ReportFiltersPanel(
    draft: ReportFilters,
    draftJsonState: MutableState<String>,
    ratesTextState: MutableState<String>,
    expandedState: MutableState<Boolean>,
    validation: String?,
) {
    val kind = draft.kind
    val picking = remember { mutableStateOf<String?>(null) }
    // The amount texts are keyed on the kind, so switching kind refills them from the draft.
    // Between switches they keep the typed text, such as "12.", which would be lost by converting
    // back from the number.
    val minText = remember(kind) { mutableStateOf(draft.minAmount?.toString().orEmpty()) }
    val maxText = remember(kind) { mutableStateOf(draft.maxAmount?.toString().orEmpty()) }
    val set: (ReportFilters) -> Unit = { updateDraft(draftJsonState, it) }
    ReportSection {
        Text("Date range and filters", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null start shows "All time" and a null end shows "Today".
            SecondaryButton("From: ${draft.start ?: "All time"}", { picking.value = "start" }, Modifier.weight(1f))
            SecondaryButton("To: ${draft.end ?: "Today"}", { picking.value = "end" }, Modifier.weight(1f))
            TextButton({ set(draft.copy(start = null, end = null)) }) { Text("Clear dates") }
        }
        // The picker that matches the picking state is open. Choosing a date closes it and stores
        // the date in the draft.
        DatePickerDialogField("From", draft.start.orEmpty(), picking.value == "start", { picking.value = null }) {
            picking.value = null; set(draft.copy(start = it))
        }
        DatePickerDialogField("To", draft.end.orEmpty(), picking.value == "end", { picking.value = null }) {
            picking.value = null; set(draft.copy(end = it))
        }
        if (kind == "defaulters") {
            // Only the defaulters kind has a date basis to choose.
            ReportChoice("Date by", draft.dateBasis, mapOf("added" to "Date added", "updated" to "Last update")) { set(draft.copy(dateBasis = it)) }
        }
        val customerPicker = remember { mutableStateOf(false) }
        val groupPicker = remember { mutableStateOf(false) }
        // The party picker and the State field show together, whenever the kind keeps party ids.
        if (scoped(kind, { copy(customerIds = listOf("x")) }, { customerIds.isNotEmpty() })) {
            SecondaryButton("Customers / suppliers · ${draft.customerIds.size} selected", { customerPicker.value = true }, Modifier.fillMaxWidth())
            DukanTextField(draft.state, { set(draft.copy(state = it)) }, label = "State", modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        if (scoped(kind, { copy(groups = listOf("x")) }, { groups.isNotEmpty() })) {
            // Ungrouped counts as one more. Example: two groups plus ungrouped show "3 selected".
            val count = draft.groups.size + if (draft.includeUngrouped) 1 else 0
            SecondaryButton("Customer groups · $count selected", { groupPicker.value = true }, Modifier.fillMaxWidth())
        }
        if (customerPicker.value) ReportCustomerPicker(draft, { set(draft.copy(customerIds = it)) }) { customerPicker.value = false }
        // Saving the chosen groups also clears the single group field, so only the list is in
        // effect.
        if (groupPicker.value) ReportGroupPicker(draft, { values, ungrouped -> set(draft.copy(groups = values, group = "", includeUngrouped = ungrouped)) }) { groupPicker.value = false }
        if (scoped(kind, { copy(types = listOf("x")) }, { types.isNotEmpty() })) {
            // The type options follow the kind. Example: "sales" offers Sale and Sale return.
            ReportToggleRow("Types", reportTypes[kind].orEmpty(), draft.types) { set(draft.copy(types = it)) }
        }
        if (scoped(kind, { copy(modes = listOf("x")) }, { modes.isNotEmpty() })) {
            ReportToggleRow("Payment modes", reportModes, draft.modes) { set(draft.copy(modes = it)) }
        }
        if (scoped(kind, { copy(statuses = listOf("x")) }, { statuses.isNotEmpty() })) {
            // Defaulters get their own statuses; every other kind uses the bill statuses.
            ReportToggleRow("Statuses", if (kind == "defaulters") defaulterStatuses else billStatuses, draft.statuses) { set(draft.copy(statuses = it)) }
        }
        if (scoped(kind, { copy(registration = "registered") }, { registration != "all" })) {
            ReportChoice("GST registration", draft.registration, mapOf("all" to "All parties", "registered" to "Registered", "unregistered" to "Unregistered")) {
                set(draft.copy(registration = it))
            }
        }
        // The typed text is always kept, but the draft's rates change only when the whole text
        // parses. Invalid text leaves the last good rates in the draft, and validation reports the
        // problem.
        if (scoped(kind, { copy(gstRates = listOf(5.0)) }, { gstRates.isNotEmpty() })) {
            DukanTextField(ratesTextState.value, {
                ratesTextState.value = it
                parseRates(it)?.let { rates -> set(draft.copy(gstRates = rates)) }
            }, label = "GST rates (%)", modifier = Modifier.fillMaxWidth(), placeholder = "5, 12, 18", singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DukanTextField(minText.value, {
                // Text that is empty or does not parse stores null, meaning no bound. Example: ""
                // clears the minimum.
                minText.value = sanitizeDecimalInput(it); set(draft.copy(minAmount = minText.value.toDoubleOrNull()))
            }, label = "Minimum amount", modifier = Modifier.weight(1f), singleLine = true)
            DukanTextField(maxText.value, {
                maxText.value = sanitizeDecimalInput(it); set(draft.copy(maxAmount = maxText.value.toDoubleOrNull()))
            }, label = "Maximum amount", modifier = Modifier.weight(1f), singleLine = true)
        }
        // The same message that blocks generateReport is shown under the filters.
        validation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reset keeps only the kind. The rates and amount texts are cleared too, since they
            // are separate from the draft and would otherwise keep stale text.
            TextButton({ set(ReportFilters(kind = kind)); ratesTextState.value = ""; minText.value = ""; maxText.value = "" }) { Text("Reset filters") }
            TextButton({ expandedState.value = false }) { Text("Done") }
        }
    }
}

/** Format and destination of an export, then its progress. */
@Composable
private fun ReportExportDialog(
    api: ReportsApi,
    files: ReportFileManager,
    runId: String,
    scope: CoroutineScope,
    exportingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    messageState: MutableState<String?>,
    exportOpenState: MutableState<Boolean>,
) {
    // PDF is preselected. The work state holds the job's last known progress while an export runs.
    val format = remember { mutableStateOf("pdf") }
    val work = remember { mutableStateOf<ReportExport?>(null) }
    // Open passes share as true and Save passes false; both run the same export.
    val start: (Boolean) -> Unit = { share ->
        exportingState.value = true
        errorState.value = null
        messageState.value = null
        scope.launch {
            try {
                when (val result = exportReport(api, files, runId, format.value, share, work)) {
                    is Result.Success -> { result.data?.let { messageState.value = it }; exportOpenState.value = false }
                    is Result.Error -> errorState.value = result.message
                    Result.Loading -> Unit
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the scope still cancels normally. Other exceptions,
                // such as a failed save, show their message.
                if (e is kotlinx.coroutines.CancellationException) throw e
                errorState.value = e.message ?: "Could not save the report."
            } finally {
                // The busy flag and progress reset on every outcome, which enables the controls
                // again.
                exportingState.value = false
                work.value = null
            }
        }
    }
    // Tapping outside or pressing back does nothing while an export runs.
    AlertDialog(
        onDismissRequest = { if (!exportingState.value) exportOpenState.value = false },
        title = { Text("Export report") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("pdf" to "PDF document", "csv" to "CSV spreadsheet").forEach { (key, title) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The format cannot change while an export is running.
                        RadioButton(selected = format.value == key, onClick = { format.value = key }, enabled = !exportingState.value)
                        Text(title)
                    }
                }
                val current = work.value
                // Example: "Preparing PDF · 120 rows". It shows 0 rows before the first job state
                // arrives.
                if (exportingState.value) Text("Preparing ${format.value.uppercase()} · ${current?.processed ?: 0} rows")
                errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row {
                TextButton({ start(true) }, enabled = !exportingState.value) { Text("Open") }
                TextButton({ start(false) }, enabled = !exportingState.value) { Text("Save") }
            }
        },
        dismissButton = {
            TextButton({
                val current = work.value
                // Cancel export only asks the server to cancel the job. When a later poll reports
                // "cancelled", exportReport returns an error and the finally block clears the
                // flags.
                if (exportingState.value && current != null) scope.launch { api.cancel(runId, current.id) }
                else exportOpenState.value = false
            }) { Text(if (exportingState.value) "Cancel export" else "Close") }
        },
    )
}

/**
 * The reports center: choose a statement and its filters, run it, page through the preview and
 * open or export its rows. [onOpenSource] opens a row's bill, ledger entry, defaulter or customer.
 */
@Composable
internal fun ReportsCenterContent(onOpenSource: (ReportSource) -> Unit) {
    val api = koinInject<ReportsApi>()
    val access = koinInject<SharedPrefs>()
    val changes = koinInject<TransactionChanges>()
    val files = rememberReportFileManager()
    val transactionRevisionState = changes.revision.collectAsState()
    val scope = rememberCoroutineScope()
    val scroll = rememberLazyListState()
    val mobile = LocalMobileDesign.current

    // The default filters are encoded once, as the initial saveable string.
    val draftJsonState = rememberSaveable { mutableStateOf(appJson.encodeToString(ReportFilters.serializer(), ReportFilters())) }
    // Decoded again only when the JSON string changes, not on every recomposition.
    val draft = remember(draftJsonState.value) { appJson.decodeFromString(ReportFilters.serializer(), draftJsonState.value) }
    // The rates text is filled from the draft only when first created; after that, the field and
    // Reset keep it.
    val ratesTextState = rememberSaveable { mutableStateOf(draft.gstRates.joinToString(", ")) }
    val expandedState = rememberSaveable { mutableStateOf(false) }
    // The run id, snapshot revision, page, sort and direction are saveable, so coming back shows
    // the same run and page. The run and rows are refetched by the effects below.
    val runIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val snapshotRevisionState = rememberSaveable { mutableStateOf(0L) }
    val pageState = rememberSaveable { mutableStateOf(1) }
    val sortState = rememberSaveable { mutableStateOf("date") }
    val directionState = rememberSaveable { mutableStateOf("asc") }
    // The run, rows and busy flags are not saved; the effects refill them from the saved id.
    val runState = remember { mutableStateOf<ReportRun?>(null) }
    val rowsState = remember { mutableStateOf(ReportPage()) }
    val creatingState = remember { mutableStateOf(false) }
    val exportingState = remember { mutableStateOf(false) }
    val exportOpenState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val reloadState = remember { mutableStateOf(0) }
    val loadingRows = remember { mutableStateOf(false) }
    val selectedRow = remember { mutableStateOf<ReportRow?>(null) }

    // The effective filters are what a run is created with, and they are also what dirty compares
    // against.
    val effective = draft.applicable()
    val validation = reportValidation(draft, ratesTextState.value)
    val run = runState.value
    // Pending while a create is in flight, or while a run id exists with no error and the run is
    // unknown, queued or running.
    val pending = creatingState.value ||
        (runIdState.value != null && errorState.value == null && (run == null || run.status in listOf("queued", "running")))
    // Dirty when the draft would now send different filters than the run used. Changing a filter
    // the kind drops does not count, because applicable removes it from both sides.
    val dirty = run != null && run.filters != effective
    // Example: a run snapshotted at revision 4 becomes stale once the revision reaches 5, but only
    // after the run is ready.
    val dataChanged = run?.status == "ready" && snapshotRevisionState.value != transactionRevisionState.value

    // Polls the run until it is ready, failed or cancelled; Retry and cancel restart it.
    LaunchedEffect(runIdState.value, reloadState.value) {
        // With no run id there is nothing to poll.
        val id = runIdState.value ?: return@LaunchedEffect
        errorState.value = null
        while (true) {
            when (val result = api.status(id)) {
                is Result.Success -> {
                    runState.value = result.data
                    // Polling stops on any status other than queued or running, and the rows
                    // effect then sees the final status.
                    if (result.data.status !in listOf("queued", "running")) break
                }
                is Result.Error -> { errorState.value = result.message; break }
                Result.Loading -> Unit
            }
            // Waits between polls. A new run id or a reload cancels the wait, along with the whole
            // loop.
            delay(STATUS_POLL_MILLIS)
        }
    }
    // The status is a key, so rows load when the run turns ready. Changing the page, sort or
    // direction reloads only the rows.
    LaunchedEffect(runIdState.value, run?.status, pageState.value, sortState.value, directionState.value, reloadState.value) {
        val id = runIdState.value ?: return@LaunchedEffect
        // Rows exist only for a ready run.
        if (run?.status != "ready") return@LaunchedEffect
        loadingRows.value = true
        // The old rows stay on screen until the new page arrives.
        when (val result = api.rows(id, pageState.value, sortState.value, directionState.value)) {
            is Result.Success -> rowsState.value = result.data
            is Result.Error -> errorState.value = result.message
            Result.Loading -> Unit
        }
        loadingRows.value = false
    }

    // A single lazy list holds the header, filters, status, summary, rows and pager, so everything
    // scrolls together.
    LazyColumn(
        state = scroll,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "header") {
            // The header receives most of the shared state, since it owns the kind choice and the
            // run and export actions.
            ReportsCenterHeader(draft, draftJsonState, ratesTextState, expandedState, dirty, validation, transactionRevisionState, scope, api, effective, snapshotRevisionState, pageState, runIdState, scroll, pending, access, runState, creatingState, exportingState, errorState, messageState, rowsState, exportOpenState)
        }
        // The filter panel is an item of its own, shown only while expanded.
        if (expandedState.value) item(key = "filters") {
            ReportFiltersPanel(draft, draftJsonState, ratesTextState, expandedState, validation)
        }
        item(key = "status") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The status item gets the pending, dirty and data-changed flags, along with what
                // it needs to rerun or retry.
                ReportsCenterItemContent(dataChanged, validation, transactionRevisionState, scope, api, effective, snapshotRevisionState, pageState, runIdState, expandedState, scroll, pending, dirty, creatingState, exportingState, errorState, messageState, runState, rowsState, reloadState)
            }
        }
        // The summary, rows and pager appear only for a ready run.
        if (run != null && run.status == "ready") {
            item(key = "summary") {
                ReportSection {
                    // Each summary value is formatted as currency, titled by the matching column
                    // or by its key made readable.
                    run.summary.forEach { (key, value) ->
                        val title = run.columns.firstOrNull { it.key == key }?.title ?: reportLabel(key)
                        Text("$title: ${formatCurrency(value)}", style = MaterialTheme.typography.bodyMedium)
                    }
                    run.warnings.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    if (run.columns.isNotEmpty()) {
                        // Changing the sort or the order goes back to page 1, which retriggers the
                        // rows effect.
                        ReportChoice("Sort by", sortState.value, run.columns.associate { it.key to it.title }) { sortState.value = it; pageState.value = 1 }
                        ReportChoice("Order", directionState.value, mapOf("asc" to "Ascending", "desc" to "Descending")) { directionState.value = it; pageState.value = 1 }
                    }
                }
            }
            // Rows are keyed by id, so each row's detail toggle stays with its row across pages.
            items(rowsState.value.rows, key = { "row-${it.id}" }) { row ->
                val detail = remember(row.id) { mutableStateOf(false) }
                ReportSection {
                    ReportSectionContent(mobile, row, run, detail, OpenReportRowAction(row, onOpenSource, exportingState, selectedRow), exportingState)
                }
            }
            // The empty message is held back while a page is loading, so it does not flash before
            // the rows arrive.
            if (rowsState.value.rows.isEmpty() && !loadingRows.value) item(key = "empty") {
                Text("No rows match these filters.", style = MaterialTheme.typography.bodyMedium)
            }
            // The pager item returns a function of the item scope, which is called with this
            // scope.
            item(key = "pager") { ReportsPagerRowItem(pageState, scope, scroll, loadingRows, rowsState)(this) }
        }
    }

    // The title is the row's party, or its reference when the party is blank or missing.
    selectedRow.value?.let { row ->
        AlertDialog(
            onDismissRequest = { selectedRow.value = null },
            title = { Text(row.cells["party"]?.ifBlank { null } ?: row.cells["reference"].orEmpty()) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the run's columns with a non-blank cell are listed, each formatted the
                    // same way as in the preview.
                    run?.columns.orEmpty().forEach { column ->
                        val cell = row.cells[column.key]
                        if (!cell.isNullOrBlank()) Text("${column.title}: ${reportCell(row, column)}")
                    }
                }
            },
            confirmButton = { TextButton({ selectedRow.value = null }) { Text("Close") } },
        )
    }
    val runId = runIdState.value
    // The export dialog needs a run id, so it stays closed until a run exists.
    if (exportOpenState.value && runId != null) {
        ReportExportDialog(api, files, runId, scope, exportingState, errorState, messageState, exportOpenState)
    }
}
