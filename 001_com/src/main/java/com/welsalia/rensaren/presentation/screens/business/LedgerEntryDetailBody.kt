/*
 * Draws the body of a ledger entry detail screen from a loaded customer ledger result. Loading
 * shows a spinner, and an error shows a retry that bumps a counter. On success it shows either a
 * "no longer available" note or the entry's header, details, bill link, photos, receipt actions
 * and edit or delete controls. Every piece of state is a MutableState handed in by the caller, so
 * this body only reads busy and exporting flags and writes the retry, edit, delete, message and
 * error values for the caller to act on. Mobile and wide layouts share the same blocks but order
 * and wrap them differently.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.components.ErrorState
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.LedgerPhotos
import com.welsalia.rensaren.presentation.components.PaymentReceiptActions
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.presentation.components.TransactionActionButtons
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs

/**
 * Holds no state of its own. It is called like a composable through invoke, and a non-null result
 * with a null entry means the ledger loaded but this entry is not in it.
 */
internal class LedgerEntryDetailBody(
    private val entry: CustomerLedgerEntryModel?,
    private val resultState: MutableState<Result<CustomerLedgerModel>>,
    private val retryState: MutableState<Int>,
    private val navigator: Navigator,
    private val mobile: Boolean,
    private val repository: BusinessRepository,
    private val prefs: SharedPrefs,
    private val screen: LedgerEntryDetailScreen,
    private val canModify: Boolean,
    private val billPayment: Boolean,
    private val editingState: MutableState<Boolean>,
    private val deletingState: MutableState<Boolean>,
    private val title: String,
    private val busyState: MutableState<Boolean>,
    private val exportingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val actionErrorState: MutableState<String?>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the value here subscribes this composition to changes. Copying it into a local
        // lets the `is` branches smart-cast, which a MutableState property read would not allow.
        val state = resultState.value
        // Retry only raises retryState by one, for example from 2 to 3. This body starts no reload
        // itself.
        when (state) {
                Result.Loading ->
                    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }

                is Result.Error ->
                    ErrorState(
                        message = state.message,
                        onRetry = {
                            retryState.value = retryState.value + 1
                        },
                        modifier = Modifier.fillMaxSize().padding(padding)
                    )

                is Result.Success -> if (entry == null) Column(
                    modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This branch keeps the success state but has no entry to draw, so it offers
                    // the only way out, popping back.
                    Text("This transaction is no longer available.")
                    TextButton(onClick = { navigator.pop() }) { ledgerBackLabel() }
                }
                else Box(
                    Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The 640dp width cap applies only on mobile. The wide layout fills the width
                    // and the column scrolls in both cases.
                    Column(
                        modifier = Modifier.then(if (mobile) Modifier.widthIn(max = 640.dp) else Modifier)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Shared by both layouts. A null date prints "Not available", a blank
                        // adder name prints "Not available", a null or blank updater prints "No
                        // edits", and a null or blank note prints "No description". The version is
                        // printed as is, for example 4 becomes "4".
                        val detailsContent: @Composable () -> Unit = {
                            Text(title, style = MaterialTheme.typography.titleMedium)
                            LedgerDetailField("Created on", entry.createdAt?.let(::formatDate) ?: "Not available")
                            LedgerDetailField("Added by", entry.addedBy.name.ifBlank { "Not available" })
                            LedgerDetailField("Last updated", entry.updatedAt?.let(::formatDate) ?: "Not available")
                            LedgerDetailField("Updated by", entry.updatedBy?.name?.takeIf(String::isNotBlank) ?: "No edits")
                            LedgerDetailField("Description", entry.note?.takeIf(String::isNotBlank) ?: "No description")
                            LedgerDetailField("Ledger version", entry.version.toString())
                        }

                        // Mobile wraps customer name, amount and title in a tinted card. The wide
                        // layout shows only name and amount here, and the title first appears
                        // inside the details block.
                        if (mobile) {
                            Surface(shape = MobileDesign.controlShape, color = MaterialTheme.colorScheme.primaryContainer) {
                                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(
                                        state.data.customer.name,
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        formatCurrency(entry.amount),
                                        style = MaterialTheme.typography.headlineSmall,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(title, style = MaterialTheme.typography.labelLarge)
                                }
                            }
                        } else {
                            Text(
                                state.data.customer.name,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                formatCurrency(entry.amount),
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // A cancelled entry shows this warning instead of receipt actions.
                        // Otherwise the wide layout offers receipts only for the "you_gave" and
                        // "you_got" types. Keying on id and version drops PaymentReceiptActions'
                        // remembered state when either changes, for example when the version goes
                        // from 3 to 4.
                        if (entry.status == "cancelled") Text(
                            "Cancelled · No effect on balance",
                            color = MaterialTheme.colorScheme.error
                        )
                        else if (!mobile && (entry.type == "you_gave" || entry.type == "you_got")) key(
                            entry.id,
                            entry.version
                        ) {
                            // Disabled while busyState is true. Its busy callback drives
                            // exportingState, which in turn disables the bill button and the edit
                            // and delete actions.
                            PaymentReceiptActions(
                                customer = state.data.customer,
                                entry = entry,
                                repository = repository,
                                enabled = !busyState.value,
                                onBusyChange = { exportingState.value = it }
                            )
                        }
                        // The wide layout separates the header from the details with a divider,
                        // while mobile puts the details in a card.
                        if (mobile) AppSurfaceCard { detailsContent() }
                        else {
                            HorizontalDivider(); detailsContent()
                        }
                        // A bill whose id is blank counts as no bill. The link also needs the
                        // "bills.view" permission, so both checks must pass before the bill fields
                        // appear.
                        val billId = entry.bill?.id?.takeIf { it.isNotBlank() }
                        if (billId != null && prefs.can("bills.view")) {
                            // The bill is read again here, and a missing number falls back to "Not
                            // available".
                            LedgerDetailField("Bill number", entry.bill?.billNumber ?: "Not available")
                            OutlinedButton(
                                onClick = {
                                    // Push the bill only while this screen is on top of the stack.
                                    if (navigator.lastItem == screen) {
                                        navigator.push(BillDetailScreen(billId))
                                    }
                                },
                                enabled = !busyState.value &&
                                        !exportingState.value,
                                modifier = if (mobile) Modifier.fillMaxWidth().heightIn(min = 52.dp) else Modifier,
                                shape = if (mobile) MobileDesign.controlShape else ButtonDefaults.outlinedShape
                            ) { Text("View bill") }
                        }
                        // Photos are shown for every loaded entry, cancelled ones included, and
                        // are looked up by the screen's customer id together with the entry id.
                        LedgerPhotos(screen.customerId, entry.id, entry.photos, repository)
                        // This is the mobile placement of the receipt actions, below the photos.
                        // It uses the same rules as the wide branch: the entry is not cancelled
                        // and its type is one of the two payment types.
                        if (mobile && entry.status != "cancelled" && entry.type in setOf("you_gave", "you_got")) key(
                            entry.id,
                            entry.version
                        ) {
                            PaymentReceiptActions(
                                customer = state.data.customer,
                                entry = entry,
                                repository = repository,
                                enabled = !busyState.value,
                                onBusyChange = { exportingState.value = it }
                            )
                        }
                        // A non-null message is shown in the primary color. Starting an edit or a
                        // delete clears it.
                        messageState.value
                            ?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                        // Without canModify the screen is read-only and shows no explanation or
                        // action buttons. The approval notes appear only for bill payments.
                        if (canModify) {
                            if (billPayment) {
                                val billExplanation: @Composable () -> Unit = {
                                    Column(
                                        modifier = Modifier.padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        Row(
                                            verticalAlignment = Alignment.Top,
                                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            Icon(
                                                Icons.Outlined.Info,
                                                null,
                                                tint = MaterialTheme.colorScheme.primary
                                            )
                                            Text(
                                                "Changing the amount, description, date, bill, or attachments normally requires approval.",
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                        Text(
                                            "Losing the bill link or deleting a payment always requires approval.",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                                if (mobile) Surface(
                                    shape = MobileDesign.controlShape,
                                    color = MaterialTheme.colorScheme.primaryContainer
                                ) { billExplanation() }
                                else billExplanation()
                            }
                            // Unverified users see why the buttons below are disabled, because
                            // enabled is false without verification.
                            if (!prefs.isUserVerified) Text(
                                "Business approval is required to edit or delete transactions.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Both actions clear the message and the action error before raising
                            // their flag, so an earlier result is not left showing next to the new
                            // action. Enabled requires verification and no export in progress,
                            // busy is passed separately, and each button has its own permission
                            // key.
                            TransactionActionButtons(
                                onEdit = {
                                    actionErrorState.value = null
                                    messageState.value = null
                                    editingState.value = true
                                },
                                onDelete = {
                                    actionErrorState.value = null
                                    messageState.value = null
                                    deletingState.value = true
                                },
                                enabled = prefs.isUserVerified && !exportingState.value,
                                busy = busyState.value,
                                canEdit = prefs.can("entries.edit"),
                                canDelete = prefs.can("entries.delete")
                            )
                        }
                    }
                }
            }
    }
}

/** The label of the way back from an entry that is gone. */
@Composable
internal fun ledgerBackLabel() {
    // Used as the content of the back button shown when the entry is missing.
    Text("Back")
}

/** One labelled detail of the entry. */
@Composable
internal fun LedgerDetailField(label: String, value: String) {
    // The muted label sits 2dp above the larger value. The same field serves both the details
    // block and the bill number.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
