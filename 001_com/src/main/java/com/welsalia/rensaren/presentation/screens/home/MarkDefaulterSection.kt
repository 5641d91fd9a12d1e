/*
 * Shows, for one customer ledger, a button that starts marking the customer as a defaulter, along
 * with status and error text. The class gets all its inputs through the constructor, and invoking
 * it composes the UI. A click does one of two things. For an unverified user it calls
 * onApprovalRequired. Otherwise it clears the view model's defaulter error and stores the ledger
 * in defaulterConfirmation. That shared MutableState also decides whether the error line is shown.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue

import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs

/**
 * The class keeps no state of its own; defaulterConfirmation is the only value it writes, and it
 * is shared with the caller.
 */
private class MarkDefaulterSection(
    private val sharedPrefs: SharedPrefs,
    private val customerDefaulter: DefaulterModel?,
    private val state: BusinessUiState,
    private val ledger: CustomerLedgerModel,
    private val isUserVerified: Boolean,
    private val onApprovalRequired: () -> Unit,
    private val viewModel: BusinessViewModel,
    private val defaulterConfirmation: MutableState<CustomerLedgerModel?>,
    private val defaulterError: String?,
    private val markingDefaulter: Boolean
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only business owners with a writable subscription see the button, but the status and
            // error text below still show for everyone.
            if (sharedPrefs.isBusinessOwner && sharedPrefs.subscriptionReadOnly.not()) {
                // Balance must be finite and positive for the customer to be marked
                val canManageDefaulter = customerDefaulter == null &&
                        state.markingDefaulterCustomerId == null &&
                        state.isSaving.not() &&
                        state.isLoading.not() &&
                        state.isLedgerLoading.not() &&
                        state.ledgerError == null &&
                        ledger.balance.absoluteValue <= Double.MAX_VALUE &&
                        ledger.balance > 0.0

                // The click lambda is rebuilt only when one of the five keys changes, so it always
                // reads the current verification flag and ledger.
                TextButton(
                    onClick = remember(
                        isUserVerified,
                        onApprovalRequired,
                        viewModel,
                        defaulterConfirmation,
                        ledger
                    ) {
                            {
                            if (isUserVerified.not()) onApprovalRequired() else {
                                // The old error is cleared before a confirmation is set, so a
                                // stale message cannot return once the confirmation is dismissed.
                                viewModel.clearDefaulterActionError()
                                defaulterConfirmation.value = ledger
                            }
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = canManageDefaulter,
                    content = { ReportsMarkDefaulterContent(
                        markingDefaulter,
                        customerDefaulter
                    ) }
                )
            }
            // The defaulter notice takes precedence: an owner whose ledger has balance 0.0 and an
            // existing defaulter record sees only this first message.
            if (customerDefaulter != null) {
                Text(
                    text = "Customer is in your defaulter list. Account balance is unchanged.",
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (sharedPrefs.isBusinessOwner && ledger.balance <= 0.0) {
                Text(
                    text = "Only customers who owe you money can be marked as defaulters.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The error stays hidden while a confirmation is pending and reappears only when
            // defaulterConfirmation is null again.
            val showDefaulterError =
                defaulterError != null && defaulterConfirmation.value == null
            if (showDefaulterError) {
                Text(
                    text = defaulterError.orEmpty(),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
