package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

data class BillEditScreen(val billId: String) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val isMobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        val repository = koinInject<BusinessRepository>()
        val changes = koinInject<TransactionChanges>()
        val prefs = koinInject<SharedPrefs>()
        val editorViewModel = koinInject<BusinessViewModel>()
        val editorState by editorViewModel.uiState.collectAsState()
        val coroutineScope = rememberCoroutineScope()
        var result by remember { mutableStateOf<Result<BillModel>>(Result.Loading) }
        // Only the changes to this counter matter. It is a key for the fetch effect, and
        // incrementing it forces a refetch of the same bill.
        var reload by remember { mutableStateOf(0) }
        var saving by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        var conflict by remember { mutableStateOf(false) }
        var dirty by remember { mutableStateOf(false) }
        var discard by remember { mutableStateOf(false) }
        // Combines this screen's own save flag with the view model's. Back, discard, keep-editing
        // and save are all blocked while either is true, so the screen cannot be left in the
        // middle of a write.
        val editorBusy = saving || editorState.isSaving
        // Back does nothing while busy. With unsaved edits it opens the discard dialog instead of
        // leaving.
        fun handleBack() { if (!editorBusy) { if (dirty) discard = true else navigator.pop() } }
        BackHandler { handleBack() }
        // Runs on first show and again each time reload is bumped. result is not set back to
        // Loading first, so the previous bill or error stays on screen until the new fetch
        // returns.
        LaunchedEffect(billId, reload) { result = repository.getBill(billId) }
        if (discard) AlertDialog(
            shape = if (isMobile) MobileDesign.dialogShape else MaterialTheme.shapes.extraLarge,
            confirmButton = {
                if (isMobile) {
                    // Leaves without saving. It is disabled while a save is running.
                    Button(onClick = { navigator.pop() }, enabled = !editorBusy) {
                        Text("Discard")
                    }
                } else {
                    TextButton(onClick = { navigator.pop() }, enabled = !editorBusy) {
                        Text("Discard")
                    }
                }
            },
            dismissButton = {
                if (isMobile) {
                    // The busy check is repeated inside the handler, so the dialog stays open
                    // during a save.
                    OutlinedButton(onClick = { if (!editorBusy) { discard = false } }, enabled = !editorBusy) {
                        Text("Keep Editing")
                    }
                } else {
                    TextButton(onClick = { if (!editorBusy) { discard = false } }, enabled = !editorBusy) {
                        Text("Keep Editing")
                    }
                }
            },
            onDismissRequest = { if (!editorBusy) discard = false },
            icon = if (isMobile) {
                { Icon(Icons.Outlined.Warning, null) }
            } else {
                null
            },
            title = { Text("Discard changes?") },
            text = { Text("Your bill edits have not been saved.") },
        )
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                TopAppBar(title = {
                    Column {
                        Text(
                            "Edit Bill",
                            style = if (isMobile) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        // The subtitle appears only once a bill has loaded.
                        if (result is Result.Success) {
                            Text(
                                "Customer is not changed here",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }, navigationIcon = {
                    IconButton(onClick = ::handleBack, enabled = !editorBusy) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
                    }
                })
            },
        ) { padding ->
            when (val state = result) {
                Result.Loading -> Box(
                    Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                is Result.Error -> Row(
                    Modifier.fillMaxSize().padding(padding).padding(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Retry bumps reload, which refetches the bill.
                    IconButton(onClick = { reload++ }) { Icon(Icons.Outlined.Refresh, "Retry") }
                }

                is Result.Success -> {
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.weight(1f)) {
                            // Only the loaded bill is offered as a customer, and selection is
                            // read-only. Saving goes through the action bar below, so the form's
                            // own save callback is a no-op.
                            BusinessForm(
                                paddingValues = padding,
                                customers = customerDefaultSelection(
                                    listOf(state.data),
                                    editorViewModel.selectedCustomer.value,
                                ),
                                onSaveBill = { _, _ -> },
                                dashboardViewModel = defaultBusinessDashboardViewModel(),
                                billViewModel = editorViewModel,
                                onAddCustomer = {},
                                transactionFilterType = BusinessFilterButtonType.ALL,
                                onTransactionFilterTypeChange = {},
                                transactionSortType = BusinessSortButtonType.RECENT,
                                onTransactionSortTypeChange = {},
                                isClearing = false,
                                isSaving = editorState.isSaving,
                                customerPlaceholder = "Customer: ${state.data.customerName}",
                                readOnlyCustomerSelection = true,
                                showAmountActions = false,
                            )
                        }
                        // Tablet layout is used whenever the mobile design is not active.
                        AdaptiveAmountActionBar(isTablet = !LocalMobileDesign.current) {
                            SharedAmountActionBar(
                                generatePdf = false,
                                canSave = result is Result.Success && !editorBusy,
                                isPrinting = false,
                                saveLabel = if (saving) "Saving..." else "Save Changes",
                                error = error,
                                success = null,
                                onGeneratePdfChange = {},
                                onPrint = {},
                                onSave = {
                                    if (saving || editorBusy) {
                                        // Repeat taps are dropped. saving is set before the
                                        // coroutine starts, so a second tap sees it straight away.
                                        return@SharedAmountActionBar
                                    }
                                    val source = (result as? Result.Success)?.data ?: return@SharedAmountActionBar
                                    val input = normalizeAmounts(editorState.draftItems, editorState.billType,
                                        prefs.getTaxEnabled(), prefs.getTaxPercent())
                                    if (buildAmountErrors(input).isNotEmpty()) { return@SharedAmountActionBar }
                                    saving = true
                                    error = null
                                    coroutineScope.launch {
                                        // A failure while normalizing or building the update
                                        // becomes an on-screen message, with a fallback when it
                                        // has none. saving is reset so the user can try again.
                                        val update = input.mapCatching {
                                            BillAmountUpdate(
                                                customer = editorViewModel.selectedCustomer.value,
                                                draft = editorState.draftData.normalizedForAmounts(),
                                                items = it.items,
                                                billType = editorState.billType,
                                                subtotal = it.subtotal,
                                                taxAmount = it.taxAmount,
                                                total = it.total,
                                                changeReason = "Owner edited amounts",
                                                compareFinancials = source.isAmountChanged,
                                            )
                                        }.getOrElse {
                                            error = it.message ?: "Please enter valid bill amounts"
                                            saving = false
                                            return@launch
                                        }
                                        when (val updated = repository.updateBill(source.id, update)) {
                                            is Result.Success -> when (updated.data) {
                                                // Listeners are notified before leaving, so other
                                                // screens pick up the edited bill.
                                                BillUpdateStatus.Updated -> {
                                                    saving = false
                                                    changes.notifyChanged()
                                                    navigator.pop()
                                                }

                                                // The bill stays open with its edits. The conflict
                                                // dialog replaces the inline error rather than
                                                // showing both.
                                                BillUpdateStatus.Conflict -> {
                                                    saving = false
                                                    conflict = true
                                                    error = null
                                                }
                                            }

                                            is Result.Error -> {
                                                error = updated.message
                                                saving = false
                                            }

                                            is Result.Loading -> {
                                                // Nothing is done for this case, and saving is not
                                                // reset here.
                                                Unit
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // Reload clears the dialog and bumps reload to refetch the bill. Cancel keeps
                    // the current draft.
                    if (conflict) AlertDialog(
                        shape = if (LocalMobileDesign.current) MobileDesign.dialogShape else MaterialTheme.shapes.extraLarge,
                        confirmButton = {
                            TextButton(onClick = {
                                conflict = false
                                reload++
                            }) { Text("Reload") }
                        },
                        dismissButton = {
                            TextButton(onClick = { conflict = false }) { Text("Cancel") }
                        },
                        onDismissRequest = { conflict = false },
                        title = { Text("Bill changed") },
                        text = { Text("This bill was updated on another device. Reload before saving.") },
                    )
                    // Marks the screen dirty when the edited draft no longer matches the loaded bill
                    LaunchedEffect(editorState.draftData, editorState.draftItems, editorState.billType) {
                        // businessMode, businessTaxId and editingReceiptNumber are blanked so they
                        // never count as edits. Item rows are rebuilt from the loaded bill's items
                        // and financials, and adjustment rows are expanded only for BUY bills, so
                        // the draft takes the same shape as the loaded bill.
                        val draftSignature = editorState.draftData.copy(
                            businessMode = "",
                            businessTaxId = "",
                            editingReceiptNumber = "",
                        ).normalizedForAmounts() to normalizeAmountDraft(editorState.draftItems,
                            editorState.billType,
                            itemRows = amountRowsFor(
                                items = state.data.items,
                                financials = state.data.financials,
                                expandAdjustment = state.data.type == "BUY",
                            ))
                        // Builds the loaded bill into the same (draft, amounts) pair, so an
                        // untouched draft compares equal and dirty stays false.
                        val sourceSignature = source(state.data)
                        dirty = draftSignature != sourceSignature
                    }
                }
            }
        }
    }
}
