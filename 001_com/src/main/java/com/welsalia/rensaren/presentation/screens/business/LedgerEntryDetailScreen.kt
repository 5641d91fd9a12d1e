/*
 * Shows one entry from a customer's ledger and lets the user edit or delete it when the entry
 * qualifies. Content loads the whole ledger through loadLedgerEntry and picks the entry out by id.
 * It reloads whenever the ids, a local reload counter or the shared TransactionChanges revision
 * change. The title and the edit rules come from the entry's type, id shape, linked bill and
 * status. Save and delete both split on whether the entry is a bill payment, using bill calls or
 * ledger calls, and a shared isSaving flag blocks overlapping requests and dismissal.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.LedgerEntryEditRequest
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.theme.AppColors
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.presentation.util.statementType
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * The two ids are also keys of the load effect, so a screen with a different entryId reloads
 * instead of reusing the old result.
 */
data class LedgerEntryDetailScreen(
    val customerId: String,
    val entryId: String
) : Screen {
    @Composable
    @Suppress("CyclomaticComplexMethod", "CognitiveComplexMethod")
    override fun Content() {
        val mobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        val repository: BusinessRepository = koinInject()
        val prefs: SharedPrefs = koinInject()
        val changes: TransactionChanges = koinInject()
        // The collected revision is a key of the load effect, so every changes.changed() call
        // re-runs the load, including the calls this screen makes after its own save.
        val changedState = changes.revision.collectAsState()
        val coroutineScope = rememberCoroutineScope()
        // A counter whose only job is to change: incrementing it, as onSaved does, forces a reload
        // while the ids stay the same.
        val reloadKey = remember { mutableStateOf(0) }
        val ledgerState = remember { mutableStateOf<Result<CustomerLedgerModel>>(Result.Loading) }
        // The dialog flags use rememberSaveable, so an open edit or delete dialog survives
        // recreation, while isSaving, isExporting and the messages start fresh.
        val isEditing = rememberSaveable { mutableStateOf(false) }
        val isDeleting = rememberSaveable { mutableStateOf(false) }
        // One isSaving flag serves both save and delete, so neither can start while the other
        // runs, and both dialogs refuse dismissal during it.
        val isSaving = remember { mutableStateOf(false) }
        val isExporting = remember { mutableStateOf(false) }
        val errorMessage = remember { mutableStateOf<String?>(null) }
        val statusMessage = remember { mutableStateOf<String?>(null) }

        // Each key change cancels any load still running and starts a new one, so only the latest
        // result is written.
        LaunchedEffect(customerId, entryId, reloadKey.value, changedState.value) {
            loadLedgerEntry(repository, customerId, ledgerState)
        }

        // The entry is null while loading, on error, or when no entry in the ledger has entryId,
        // for example after a deletion; every flag derived below is then false.
        val ledger = (ledgerState.value as? Result.Success)?.data
        val entry = ledger?.entries?.firstOrNull { it.id == entryId }
        // Known types get fixed titles; any other type goes through statementType, and a null
        // entry yields "Transaction details".
        val fullStatementTitle = when (entry?.type) {
            "sale_credit" -> "Sale transaction"
            "purchase_credit" -> "Purchase transaction"
            "credit_note" -> "Credit Note"
            "you_got" -> "Receipt · You Got"
            "sale_return" -> "Sale Return"
            "bill_payment" -> "Bill payment"
            "purchase_return" -> "Purchase Return"
            "debit_note" -> "Debit Note"
            "you_gave" -> "Payment · You Gave"
            "bill_receipt" -> "Bill receipt"
            else -> entry?.type?.let(::statementType) ?: "Transaction details"
        }
        // Manual entries carry a 24-character hex id and no linked bill
        val editable = entry?.bill == null &&
            entry?.id?.matches(Regex("[a-fA-F0-9]{24}")) == true &&
            entry?.type in setOf("you_gave", "you_got", "credit_note", "debit_note")
        // Requires a linked bill, while editable requires none, so at most one of the two flags is
        // true for any entry.
        val billPaymentEditable = entry?.bill != null &&
            entry?.type in setOf("bill_receipt", "bill_payment")
        // A null status counts as not cancelled. Example: a "you_got" entry with a 24-character
        // hex id, no bill and status "cancelled" is editable but still gets false here.
        val allowEntryChanges = entry?.status != "cancelled" && (editable || billPaymentEditable)

        // While a save or export runs, back handling gets an empty action.
        BackHandler(isSaving.value || isExporting.value) {}

        // The top bar and body are built by factory calls and invoked at once; they receive the
        // same state holders, so their changes reach this screen's dialogs.
        Scaffold(
            topBar = { LedgerEntryDetailTopBar(fullStatementTitle, navigator, isSaving, isExporting)() },
            containerColor = MaterialTheme.colorScheme.background
        ) { paddingValues ->
            LedgerEntryDetailBody(
                entry, ledgerState, reloadKey, navigator, mobile, repository, prefs, this, allowEntryChanges,
                billPaymentEditable, isEditing, isDeleting, fullStatementTitle, isSaving, isExporting, statusMessage,
                errorMessage,
            )(paddingValues)
        }

        // If a reload no longer finds the entry, the dialog disappears even though isEditing stays
        // true.
        if (isEditing.value && entry != null && allowEntryChanges) {
            LedgerEditDialog(
                entry = entry,
                repository = repository,
                isBillPayment = billPaymentEditable,
                isSaving = isSaving.value,
                error = errorMessage.value,
                onDismiss = { if (!isSaving.value) isEditing.value = false },
                onSaved = { isEditing.value = false; isDeleting.value = false; errorMessage.value = null; reloadKey.value++ },
                onSave = { amount, note, date, paymentMode, version ->
                    if (!isSaving.value) {
                        // Set before launching, so a second tap in the same frame already sees the
                        // flag.
                        isSaving.value = true
                        errorMessage.value = null
                        coroutineScope.launch {
                            // The !! relies on billPaymentEditable having required a linked bill.
                            val result = if (billPaymentEditable) {
                                // Bill payments send paymentMode and the bill's version and ignore
                                // note and date. Ledger entries send note and date with the
                                // entry's version and ignore paymentMode.
                                repository.updateBillPayment(entry.bill!!.id, amount, paymentMode, version)
                            } else {
                                repository.updateLedgerEntry(customerId, entry.id, LedgerEntryEditRequest(amount, note, date, version))
                            }
                            // Success closes the dialog and bumps the shared revision, which
                            // reloads the entry through the effect above. Error keeps the dialog
                            // open with the message. After the when, isSaving is cleared in every
                            // case.
                            when (result) {
                                is Result.Success -> {
                                    isEditing.value = false; changes.changed()
                                    statusMessage.value = "Transaction updated successfully"; errorMessage.value = null
                                }
                                is Result.Error -> errorMessage.value = result.message
                                Result.Loading -> {}
                            }; isSaving.value = false
                        }
                    }
                }
            )
        }
        // The delete dialog uses the same visibility rule as the edit dialog and the same isSaving
        // guard.
        if (isDeleting.value && entry != null && allowEntryChanges) {
            AlertDialog(
                onDismissRequest = { if (!isSaving.value) isDeleting.value = false },
                confirmButton = {
                    TextButton(
                        enabled = !isSaving.value,
                        onClick = {
                            isSaving.value = true
                            errorMessage.value = null
                            coroutineScope.launch {
                                // The bill is fetched again so the delete carries its current
                                // version, not the one seen at load. A failed fetch is returned as
                                // the result unchanged.
                                val result = if (billPaymentEditable) {
                                    // Same branch rule as save: a bill payment is deleted through
                                    // its bill (at the bill's current version), anything else
                                    // through the customer ledger at the entry's version.
                                    when (val bill = repository.getBill(entry.bill!!.id)) {
                                        is Result.Success -> repository.deleteBillPayment(bill.data.id, bill.data.version)
                                        is Result.Error -> bill
                                        Result.Loading -> Result.Loading
                                    }
                                } else {
                                    // Uses the version from the last load; after a newer edit
                                    // elsewhere it may be stale, and the repository decides the
                                    // outcome.
                                    repository.deleteLedgerEntry(customerId, entry.id, entry.version)
                                }
                                // On success the entry no longer exists, so the flags are cleared,
                                // the revision is bumped and the screen pops. On error the dialog
                                // stays open and shows the message.
                                when (result) {
                                    is Result.Success -> {
                                        isSaving.value = false
                                        isDeleting.value = false
                                        changes.changed()
                                        navigator.pop()
                                    }
                                    is Result.Error -> {
                                        isSaving.value = false
                                        errorMessage.value = result.message
                                    }
                                    Result.Loading -> {}
                                }
                            }
                        }
                    ) {
                        Text(
                            text = "Delete",
                            color = MaterialTheme.colorScheme.error,
                            style = MobileDesign.controlLabelStyle(mobile)
                        )
                    }
                },
                dismissButton = {
                    TextButton(enabled = !isSaving.value,
                        onClick = { isDeleting.value = false },
                        modifier = if (mobile) Modifier.heightIn(min = 40.dp) else Modifier) {
                        Text(
                            text = "Cancel",
                            style = MobileDesign.controlLabelStyle(mobile)
                        )
                    }
                },
                icon = if (mobile) {
                    {
                        // The delete icon appears only in the mobile layout; elsewhere icon is
                        // null.
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                } else null,
                title = {
                    Text(text = if (billPaymentEditable) "Delete bill payment?" else "Delete transaction?")
                },
                text = {
                    LedgerEntryDeleteConfirmation(mobile, ledger, entry, billPaymentEditable, isSaving, errorMessage, isEditing, isDeleting, reloadKey)()
                },
                shape = if (mobile) MobileDesign.dialogShape else MaterialTheme.shapes.extraLarge,
                properties = DialogProperties(
                    dismissOnBackPress = !isSaving.value,
                    dismissOnClickOutside = !isSaving.value
                )
            )
        }
    }
}

/** Loads the customer's ledger, which holds the entry; the screen picks the entry out of it. */
internal suspend fun loadLedgerEntry(
    repository: BusinessRepository,
    customerId: String,
    ledgerState: MutableState<Result<CustomerLedgerModel>>,
) {
    // Writes the result straight over the old value without setting Loading first, so the previous
    // ledger stays visible until a reload finishes.
    ledgerState.value = repository.getCustomerLedger(customerId)
}
