/*
 * Shows one of three views chosen from the selected customer id and the loaded ledger: the
 * searchable outstanding list, a loading or error view, or the customer's statement. Search text
 * and the date range are rememberSaveable; the entry draft, dialogs and export messages use plain
 * remember and are passed as MutableStates to helper classes that read and change them. Nullable
 * states drive the dialogs: a non-null pendingEntryType opens the entry dialog and a non-null
 * defaulterConfirmation opens the defaulter confirmation. The two date pickers at the end are
 * always composed and shown only when their state says so.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.ErrorState
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.PaymentPhotoPreview
import com.welsalia.rensaren.presentation.components.paymentPhoto
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.DatePickerDialogField
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.OutstandingLedgerDocumentEntry
import com.welsalia.rensaren.presentation.util.OutstandingLedgerDocumentManager
import com.welsalia.rensaren.presentation.util.OutstandingLedgerDocumentPayload
import com.welsalia.rensaren.presentation.util.StatementRange
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.rememberFilePickerLauncher
import com.welsalia.rensaren.presentation.util.rememberOutstandingLedgerDocumentManager
import com.welsalia.rensaren.presentation.util.statementBalance
import com.welsalia.rensaren.presentation.util.statementRange
import com.welsalia.rensaren.presentation.util.statementSum
import com.welsalia.rensaren.presentation.util.statementToday
import com.welsalia.rensaren.util.SharedPrefs
import kotlin.math.abs
import org.koin.compose.koinInject

/**
 * The Outstanding Customer module: every customer account with its balance and a search, or, once
 * one is opened, that customer's statement with the date range, export, defaulter action and the
 * "You gave" / "You got" entry form.
 */
@Composable
internal fun HomeScreen.ReportsContent(
    state: BusinessUiState,
    businessViewModel: BusinessViewModel,
    isUserVerified: Boolean,
    onRequestApproval: () -> Unit,
    onOpenCustomerStatement: (String) -> Unit,
    onRefresh: () -> Unit,
    onCustomerLedgerEntrySelected: (String, CustomerLedgerEntryModel) -> Unit,
) {
    val sharedPrefs: SharedPrefs = koinInject()
    val mobile = LocalMobileDesign.current
    val uriHandler = LocalUriHandler.current
    val documentManager = rememberOutstandingLedgerDocumentManager()
    // Unlike the remember states below, these three survive configuration changes.
    val search = rememberSaveable { mutableStateOf("") }
    val startDate = rememberSaveable { mutableStateOf("") }
    val endDate = rememberSaveable { mutableStateOf("") }
    // Null means no range picker is open; START or END tells the shared range dialog which date it
    // edits.
    val activePicker = remember { mutableStateOf<HomeScreen.OutstandingDateField?>(null) }
    val showReconciliation = remember { mutableStateOf(false) }
    // Both export messages are cleared whenever the range changes, so they never describe an older
    // range.
    val exportMessage = remember { mutableStateOf<String?>(null) }
    val exportError = remember { mutableStateOf<String?>(null) }
    // Holds the ledger captured when the user asked to mark the customer; non-null opens the
    // confirmation dialog.
    val defaulterConfirmation = remember { mutableStateOf<CustomerLedgerModel?>(null) }
    // The entry form's draft, kept per customer (resetReportsEntry).
    val entryCustomerId = remember { mutableStateOf<String?>(null) }
    val pendingEntryType = remember { mutableStateOf<String?>(null) }
    val entryAmount = remember { mutableStateOf("") }
    val entryNote = remember { mutableStateOf("") }
    val entryDate = remember { mutableStateOf(statementToday()) }
    // Rewritten by LedgerEntryButtons on each tap and handed to the save button.
    val entryRequestId = remember { mutableStateOf("") }
    val entryPhotos = remember { mutableStateOf<List<AttachmentFile>>(emptyList()) }
    // Mirrors entryPhotos.size after each accepted pick.
    val expectedPhotoCount = remember { mutableStateOf(0) }
    val isEntryDatePickerVisible = remember { mutableStateOf(false) }
    val entryPhotoError = remember { mutableStateOf<String?>(null) }
    // Bytes of the photo shown in the full-size preview; null hides it.
    val entryPhotoPreview = remember { mutableStateOf<ByteArray?>(null) }
    // Up to two photos of 5 MB each; a file that is not such a photo is refused with a message.
    val photoPicker = rememberFilePickerLauncher { fileName, bytes, _ ->
        val photo = paymentPhoto(fileName, bytes)
        // paymentPhoto returning null means the file was refused; photos already attached are
        // kept.
        if (photo == null) {
            entryPhotoError.value = "Choose a JPEG, PNG or WebP photo up to 5 MB."
        } else if (entryPhotos.value.size < 2) {
            entryPhotos.value = entryPhotos.value + photo
            expectedPhotoCount.value = entryPhotos.value.size
            entryPhotoError.value = null
        }
    }

    // Runs on first composition and again each time another customer is opened or the selection is
    // cleared.
    LaunchedEffect(state.selectedLedgerCustomerId) {
        resetReportsEntry(
            state, entryCustomerId, pendingEntryType, entryAmount, entryNote, entryPhotos,
            expectedPhotoCount, isEntryDatePickerVisible, exportMessage, exportError,
        )
    }

    val selectedId = state.selectedLedgerCustomerId
    // takeIf drops a ledger that still belongs to the previously opened customer, so while the new
    // one loads the loading branch shows instead of a stale statement.
    val ledger = state.selectedLedger?.takeIf { it.customer.id == selectedId }
    when {
        selectedId == null -> Column(Modifier.fillMaxSize()) {
            if (state.isLoading) InlineLoadingIndicator(Modifier.fillMaxWidth())
            ErrorBanner(state.error, onDismiss = onRefresh, modifier = Modifier.padding(16.dp))
            val query = search.value.trim()
            // Names match ignoring case; mobile numbers match as plain text with null read as "",
            // e.g. "98" finds "9876543210". A blank search keeps every customer.
            val customers = state.outstandingCustomers.filter {
                query.isEmpty() || it.name.contains(query, ignoreCase = true) || it.mobileNo.orEmpty().contains(query)
            }
            OutstandingCustomerList(
                customers = customers,
                search = search,
                onCustomerOpen = { onOpenCustomerStatement(it.customerId) },
                customersById = state.customers.associateBy { it.id },
                viewModel = businessViewModel,
            )
        }
        // A customer is selected but no matching ledger is loaded; selectedId is non-null here
        // because the first branch took the null case.
        ledger == null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (state.isLedgerLoading) {
                CircularProgressIndicator(Modifier.padding(24.dp))
            } else {
                // Retry reloads the same customer's ledger.
                ErrorState(state.ledgerError ?: "Statement unavailable.", onRetry = { businessViewModel.loadCustomerLedger(selectedId) })
            }
            // Clearing the selection returns to the customer list.
            TextButton(onClick = { businessViewModel.clearSelectedLedger() }) { Text("Back to customers") }
        }
        else -> {
            val start = startDate.value
            val end = endDate.value
            // Dates compare as strings, which orders fixed-width dates like "2026-01-01"
            // chronologically: start "2026-02-01" with end "2026-01-31" gives the error. A range
            // with one side blank never errors.
            val dateRangeError = if (start.isNotBlank() && end.isNotBlank() && start > end) "Start date must be on or before end date." else null
            // The range is computed even when invalid; only its entry rows are hidden then.
            val range = statementRange(ledger.entries, start, end)
            // The whole ledger's closing balance has to equal the balance the server reports.
            val reconciled = abs(statementRange(ledger.entries, "", "").closing - ledger.balance) < 0.005
            // Export needs the permission and no ledger refresh in flight.
            val canExportStatement = sharedPrefs.can("reports.export") && !state.isLedgerLoading
            Column(Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One header item with a fixed key, ahead of the per-entry rows.
                    item(key = "statement") {
                        HomeScreenReportsContentItemContent(
                            sharedPrefs, state.customerDefaulters[ledger.customer.id], state, ledger, isUserVerified,
                            onRequestApproval, businessViewModel, defaulterConfirmation,
                            state.defaulterActionError?.takeIf { state.defaulterActionCustomerId == ledger.customer.id },
                            onOpenCustomerStatement, uriHandler, state.markingDefaulterCustomerId == ledger.customer.id,
                            dateRangeError, range.entries, showReconciliation, range, reconciled, this@ReportsContent,
                            startDate, endDate, canExportStatement, documentManager, range.debit, range.credit,
                            statementSum(listOf(range.debit, -range.credit)), exportMessage, exportError, activePicker,
                        ).invoke(this)
                    }
                    // An invalid range hides every entry row and leaves only the header with its
                    // error.
                    if (dateRangeError == null) {
                        // The "entry:" prefix keeps these keys apart from "statement"; entry ids
                        // must be unique, because a repeated key in a LazyColumn throws.
                        items(range.entries.size, key = { "entry:${range.entries[it].id}" }) { index ->
                            ReportsContentItem(range.entries, { l, e -> onCustomerLedgerEntrySelected(l.customer.id, e) }, ledger)(this, index)
                        }
                    }
                }
                // Drawn outside the list, so the entry buttons stay pinned below the scrolling
                // statement.
                LedgerEntryButtons(sharedPrefs, state, entryRequestId, pendingEntryType)()
            }

            // The empty onDismissRequest means tapping outside or pressing back leaves the dialog
            // open; only the save and clear buttons, which receive pendingEntryType, can close it.
            // Any type other than "you_gave" is titled "You got".
            pendingEntryType.value?.let { type ->
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("${if (type == "you_gave") "You gave" else "You got"} · ${ledger.customer.name}") },
                    text = {
                        ReportsContentLambda(
                            state, mobile, entryAmount, this@ReportsContent, entryNote, photoPicker, entryPhotos,
                            expectedPhotoCount, entryDate, isEntryDatePickerVisible, entryPhotoError, entryPhotoPreview,
                        )()
                    },
                    confirmButton = {
                        HomeScreenReportsSaveButton(
                            mobile, state, entryAmount, businessViewModel, ledger, type, entryNote, entryDate,
                            entryRequestId, entryPhotos, pendingEntryType, expectedPhotoCount,
                        )()
                    },
                    dismissButton = { HomeScreenReportsClearButton(state, pendingEntryType, entryAmount, entryNote, entryPhotos, expectedPhotoCount)() },
                )
            }
            // Confirming marks the ledger captured when the dialog opened, not a newer one;
            // confirm, cancel and dismiss all set the state back to null.
            defaulterConfirmation.value?.let { pending ->
                AlertDialog(
                    onDismissRequest = { defaulterConfirmation.value = null },
                    title = { Text("Mark as defaulter?") },
                    text = { Text("${pending.customer.name} owes ${formatCurrency(pending.balance)}. They will be added to your defaulter list; the account balance stays as it is.") },
                    confirmButton = {
                        TextButton(onClick = { businessViewModel.markDefaulter(pending); defaulterConfirmation.value = null }) { Text("Mark defaulter") }
                    },
                    dismissButton = { TextButton(onClick = { defaulterConfirmation.value = null }) { Text("Cancel") } },
                )
            }
        }
    }

    // One dialog serves both range ends. In onConfirm the END check has to run before activePicker
    // is nulled; nulling first would send every date to the start field.
    DatePickerDialogField(
        title = if (activePicker.value == HomeScreen.OutstandingDateField.END) "End date" else "Start date",
        initialDate = if (activePicker.value == HomeScreen.OutstandingDateField.END) endDate.value else startDate.value,
        visible = activePicker.value != null,
        onDismiss = { activePicker.value = null },
        onConfirm = { date ->
            if (activePicker.value == HomeScreen.OutstandingDateField.END) endDate.value = date else startDate.value = date
            exportMessage.value = null
            exportError.value = null
            activePicker.value = null
        },
    )
    // The entry dialog's own date picker, separate from the range picker.
    DatePickerDialogField(
        title = "Entry date",
        initialDate = entryDate.value,
        visible = isEntryDatePickerVisible.value,
        onDismiss = { isEntryDatePickerVisible.value = false },
        onConfirm = { entryDate.value = it; isEntryDatePickerVisible.value = false },
    )
    // Composed last, so the preview draws over everything else; closing it clears the bytes.
    entryPhotoPreview.value?.let { PaymentPhotoPreview(it) { entryPhotoPreview.value = null } }
}

/** "All dates", "From 2026-01-01", "Up to 2026-01-31" or "2026-01-01 to 2026-01-31". */
internal fun HomeScreen.buildOutstandingRangeLabel(start: String, end: String): String = when {
    // Blank checks run in this order, so a blank end with a set start reads "From ...", and a
    // blank start with a set end reads "Up to ...".
    start.isBlank() && end.isBlank() -> "All dates"
    end.isBlank() -> "From $start"
    start.isBlank() -> "Up to $end"
    else -> "$start to $end"
}

/** A small outlined button with an icon and a label. */
@Composable
internal fun HomeScreen.SmallActionButton(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The icon has no content description; the label names the action.
    OutlinedButton(onClick = onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(label, modifier = Modifier.padding(start = 6.dp))
    }
}

/** The customer's account balance in the statement header card. */
@Composable
internal fun ReportsCustomerCardContent(ledger: CustomerLedgerModel) {
    // Shown at the top of the statement card.
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Account balance", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            statementBalance(ledger.balance),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = if (ledger.balance > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        // A null or blank mobile number shows no line.
        ledger.customer.mobileNo?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The label of the mark-defaulter button: a spinner while marking, then what was done. */
@Composable
internal fun ReportsMarkDefaulterContent(markingDefaulter: Boolean, customerDefaulter: DefaulterModel?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The spinner shows only while this customer is being marked.
        if (markingDefaulter) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(
            when {
                // An existing defaulter record outranks an in-flight marking, so the label never
                // reads "Marking" once the customer is marked.
                customerDefaulter != null -> "Marked as defaulter"
                markingDefaulter -> "Marking as defaulter..."
                else -> "Mark as defaulter"
            },
        )
    }
}

/** The range's debit ("you gave") and credit ("you got") totals. */
internal class ReportsNetBalanceContent(private val totalYouGave: Double, private val totalYouGot: Double) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Amounts given are shown in the error color and amounts received in the primary
            // color.
            Text("You gave ${formatCurrency(totalYouGave)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            Text("You got ${formatCurrency(totalYouGot)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The statement card: range, export and totals (ReportsContentCardBody), the reconciliation of the
 * range and a refresh of the ledger.
 */
@Composable
internal fun ReportsStatementCardContent(
    dateRangeError: String?,
    filteredEntries: List<CustomerLedgerEntryModel>,
    showReconciliation: MutableState<Boolean>,
    ledger: CustomerLedgerModel,
    range: StatementRange,
    reconciled: Boolean,
    state: BusinessUiState,
    viewModel: BusinessViewModel,
    screen: HomeScreen,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    canExportStatement: Boolean,
    documentManager: OutstandingLedgerDocumentManager,
    sharedPrefs: SharedPrefs,
    totalYouGave: Double,
    totalYouGot: Double,
    periodNetChange: Double,
    exportMessage: MutableState<String?>,
    exportError: MutableState<String?>,
    activePicker: MutableState<HomeScreen.OutstandingDateField?>,
) {
    // The body receives a single notice: the date range error first, otherwise the reason export
    // is unavailable, otherwise null.
    Column(Modifier.fillMaxWidth()) {
        // Without the export permission the range still applies but nothing can be exported.
        ReportsContentCardBody(
            screen, dateRangeError ?: if (canExportStatement) null else if (!sharedPrefs.can("reports.export")) "Exporting statements needs the report export permission." else "Exporting is available once the statement has refreshed.",
            filteredEntries, startDate, endDate, documentManager, ledger, sharedPrefs, totalYouGave, totalYouGot,
            periodNetChange, exportMessage, exportError, activePicker,
        )(this)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Toggles only the local breakdown; nothing is recomputed.
            TextButton(onClick = { showReconciliation.value = !showReconciliation.value }) {
                Text(if (showReconciliation.value) "Hide reconciliation" else "Show reconciliation")
            }
            // Disabled while loading, so taps cannot start overlapping refreshes of the same
            // ledger.
            TextButton(onClick = { viewModel.loadCustomerLedger(ledger.customer.id) }, enabled = !state.isLedgerLoading) {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(if (state.isLedgerLoading) "Refreshing..." else "Refresh", modifier = Modifier.padding(start = 6.dp))
            }
        }
        if (showReconciliation.value) {
            Column(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Balances use statementBalance while debit, credit and cash use formatCurrency.
                Text("Opening ${statementBalance(range.opening)}", style = MaterialTheme.typography.bodySmall)
                Text("Debit ${formatCurrency(range.debit)} · Credit ${formatCurrency(range.credit)}", style = MaterialTheme.typography.bodySmall)
                Text("Closing ${statementBalance(range.closing)}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                Text("Money in ${formatCurrency(range.cashIn)} · Money out ${formatCurrency(range.cashOut)}", style = MaterialTheme.typography.bodySmall)
                // The verdict compares the whole ledger, not just the shown range, with the server
                // balance.
                Text(
                    if (reconciled) "Entries add up to the account balance." else "Entries do not add up to the account balance of ${statementBalance(ledger.balance)}. Refresh the statement.",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (reconciled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * The statement as the PDF shows it: the loaded ledger's customer, the shop from the settings, the
 * chosen range with its opening and closing balances, and the entries in that range.
 */
internal fun buildDocumentPayload(
    ledger: CustomerLedgerModel,
    sharedPrefs: SharedPrefs,
    totalYouGave: Double,
    totalYouGot: Double,
    periodNetChange: Double,
    filteredEntries: List<CustomerLedgerEntryModel>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
): OutstandingLedgerDocumentPayload {
    // Recomputed from the current date fields rather than taken from the caller, so opening and
    // closing match the range at the moment of export.
    val range = statementRange(ledger.entries, startDateState.value, endDateState.value)
    // Blank dates become null, a missing shop name becomes "Shop" and a missing shop address
    // becomes "".
    return OutstandingLedgerDocumentPayload(
        customerName = ledger.customer.name,
        customerPhone = ledger.customer.mobileNo,
        customerAddress = ledger.customer.address,
        shopName = sharedPrefs.shopName ?: "Shop",
        shopAddress = sharedPrefs.shopAddress.orEmpty(),
        shopGstNumber = sharedPrefs.shopGstNumber,
        ownerName = sharedPrefs.accountName,
        ownerPhone = sharedPrefs.accountPhone,
        startDate = startDateState.value.ifBlank { null },
        endDate = endDateState.value.ifBlank { null },
        currentOutstanding = ledger.balance,
        totalYouGave = totalYouGave,
        totalYouGot = totalYouGot,
        periodNetChange = periodNetChange,
        entries = filteredEntries.map { entry ->
            OutstandingLedgerDocumentEntry(
                createdAt = entry.createdAt,
                type = entry.type,
                amount = entry.amount,
                balanceDelta = entry.balanceDelta,
                note = entry.note,
                billNumber = entry.bill?.billNumber,
                cashIn = entry.cashIn,
                cashOut = entry.cashOut,
                runningBalance = entry.runningBalance,
                status = entry.status,
                warning = entry.warning,
            )
        },
        openingBalance = range.opening,
        closingBalance = range.closing,
        cashIn = range.cashIn,
        cashOut = range.cashOut,
    )
}

/** The label of the add-photo button, with the count once photos are attached. */
@Composable
internal fun PhotoPickerButtonContent(mobile: Boolean, entryPhotos: MutableState<List<AttachmentFile>>) {
    // E.g. one attached photo reads "Add photo (1/2)".
    Text(if (entryPhotos.value.isEmpty()) "Add photo" else "Add photo (${entryPhotos.value.size}/2)")
}

/**
 * Turns the zero-based index into the number the user sees.
 */
@Composable
internal fun RemovePhotoButtonContent(index: Int) {
    // Index 0 reads "Remove photo 1".
    Text("Remove photo ${index + 1}")
}
