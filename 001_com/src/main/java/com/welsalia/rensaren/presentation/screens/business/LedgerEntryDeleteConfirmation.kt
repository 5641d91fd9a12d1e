/*
 * Renders the body of the confirmation shown before a ledger entry is removed: the confirmation
 * message, a loading indicator while busy, and any error with a reload button. All state lives in
 * MutableState holders passed in by the caller. The body reads busy and actionError. Only the
 * reload button writes anything: it clears editing, deleting and the error, and increments retry.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.LedgerBillModel
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.util.formatCurrency

/**
 * Instances are used like a composable function: calling the object runs invoke inside
 * composition.
 */
internal class LedgerEntryDeleteConfirmation(
    private val mobile: Boolean,
    private val ledger: CustomerLedgerModel?,
    private val entry: CustomerLedgerEntryModel,
    private val billPayment: Boolean,
    private val busy: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val editing: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val retry: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        val contentModifier: Modifier
        // On mobile the content scrolls vertically so the long message stays reachable on a small
        // screen; otherwise an empty Modifier adds nothing.
        if (mobile) {
            contentModifier = Modifier.verticalScroll(rememberScrollState())
        } else {
            contentModifier = Modifier
        }
        Column(
            modifier = contentModifier,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (mobile) {
                val matchedCustomer: CustomerModel? = ledger?.customer
                // A null ledger or customer gives an empty name, so an empty title line is still
                // drawn.
                val name: String = matchedCustomer?.name ?: ""
                Text(
                    name,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    formatCurrency(entry.amount),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            val confirmation: String
            // Bill payments get a message naming the bill; an entry with no bill leaves the number
            // blank, as in "payment from bill ?".
            if (billPayment) {
                val amount: String = formatCurrency(entry.amount)
                val billLabel: LedgerBillModel? = entry.bill
                val billNumber: String = billLabel?.billNumber ?: ""
                confirmation =
                    ("Remove the " + amount + " payment from bill " + billNumber + "? The bill will remain, and its outstanding amount and the account balance will be recalculated. This does not issue a refund.")
            } else {
                confirmation = (
                        "Remove this " + formatCurrency(
                            entry.amount
                        ) + " transaction from the account? The account balance and current totals will be recalculated. This cannot be undone from the app."
                        )
            }
            Text(confirmation)
            // The indicator appears while busy.value is true and sits between the message and any
            // error.
            if (busy.value) {
                InlineLoadingIndicator(Modifier.fillMaxWidth())
            }
            val removalError: String? = actionError.value
            // The error text and the reload button appear only while actionError holds a non-null
            // message.
            if (removalError != null) {
                Text(
                    removalError,
                    color = MaterialTheme.colorScheme.error
                )
                // Rebuilt only when the editing or deleting state holders change
                // Reloading closes the dialogs and loads the latest entry, which is how a removal
                // refused for a stale version is retried.
                val rememberedAction = remember(editing, deleting) {
                    {
                        editing.value = false
                        deleting.value = false
                        actionError.value = null
                        // Incrementing gives a new value on every press, for example 2 becomes 3,
                        // even when the other holders already had these values.
                        retry.value = retry.value + 1
                    }
                }
                // The button is disabled while busy.value is true.
                TextButton(
                    rememberedAction,
                    enabled = !busy.value,
                    content = { Text("Reload latest") }
                )
            }
        }
    }
}
