/*
 * Renders the report panel for one selected customer ledger inside a lazy list item: a header with
 * avatar, name and call button, a customer card, an owner-only mark-defaulter button with status
 * text, a statement card, and a back button. Every value comes in through the constructor, and
 * invoke only reads it or passes it down. The MutableState holders belong to the caller, so writes
 * made here or in the statement card are shared with it. Clicks go out through onCustomerOpen,
 * uriHandler, onApprovalRequired, or view-model calls, or they set defaulterConfirmation.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.util.OutstandingLedgerDocumentManager
import com.welsalia.rensaren.presentation.util.StatementRange
import com.welsalia.rensaren.util.SharedPrefs

/**
 * Holds one snapshot of screen values for a single composition. The plain fields are fixed for
 * this instance. The MutableState fields are shared holders, so a write to one is seen by every
 * reader of that state.
 */
internal class HomeScreenReportsContentItemContent(private val sharedPrefs: SharedPrefs,
  private val customerDefaulter: DefaulterModel?,
  private val state: BusinessUiState,
  private val ledger: CustomerLedgerModel,
  private val isUserVerified: Boolean,
  private val onApprovalRequired: () -> Unit,
  private val viewModel: BusinessViewModel,
  private val defaulterConfirmation: MutableState<CustomerLedgerModel?>,
  private val defaulterError: String?,
  private val onCustomerOpen: (String) -> Unit,
  private val uriHandler: UriHandler,
  private val markingDefaulter: Boolean,
  private val dateRangeError: String?,
  private val filteredEntries: List<CustomerLedgerEntryModel>,
  private val showReconciliation: MutableState<Boolean>,
  private val range: StatementRange,
  private val reconciled: Boolean,
  private val screen: HomeScreen,
  private val startDate: MutableState<String>,
  private val endDate: MutableState<String>,
  private val canExportStatement: Boolean,
  private val documentManager: OutstandingLedgerDocumentManager,
  private val totalYouGave: Double,
  private val totalYouGot: Double,
  private val periodNetChange: Double,
  private val exportMessage: MutableState<String?>,
  private val exportError: MutableState<String?>,
  private val activePicker: MutableState<HomeScreen.OutstandingDateField?>) {

  @Composable
  fun invoke(item: LazyItemScope) {
    Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer,
        RoundedCornerShape(18.dp)).padding(14.dp)) {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment =
            Alignment.CenterVertically) {
          // The avatar and the name column both call onCustomerOpen with the same customer id, so
          // either one opens the customer's details.
          CustomerAvatar(name = ledger.customer.name, photo =
              ledger.customer.photo, onClick = { onCustomerOpen(ledger.customer.id)
              })
          Column(modifier = Modifier.weight(1f).clickable(role = Role.Button, onClickLabel =
              "View customer details"){ onCustomerOpen(ledger.customer.id) }, verticalArrangement =
              Arrangement.Top) {
            Text(text = ledger.customer.name, color =
                MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            Text(text = "View profile", color = MaterialTheme.colorScheme.onPrimaryContainer.copy(
                alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
          }
          // When mobileNo is null the tap does nothing. Otherwise it opens a "tel:" URI built from
          // the number through uriHandler.
          IconButton(onClick = { ledger.customer.mobileNo?.let {
                uriHandler.openUri("tel:$it")} }) {
            Icon(imageVector = Icons.Default.Phone, tint =
                MaterialTheme.colorScheme.onPrimaryContainer, contentDescription = "Call customer")
          }
        }
        Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor =
            MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
          ReportsCustomerCardContent(ledger)
        }
        // The button appears only for business owners whose subscription is not read-only.
        // Everyone else sees only the status messages below.
        if (sharedPrefs.isBusinessOwner && !sharedPrefs.subscriptionReadOnly) {
          // The button is enabled only when every check passes. For example, a balance of 250.0
          // with no defaulter record and nothing saving or loading enables it. A balance of 0.0,
          // NaN or infinity disables it, and so does any pending defaulter marking, even one for
          // another customer.
          val canMark = sharedPrefs.isBusinessOwner && customerDefaulter == null &&
              state.markingDefaulterCustomerId == null && !state.isSaving && !state.isLoading &&
              !state.isLedgerLoading && state.ledgerError == null && ledger.balance.isFinite() &&
              ledger.balance > 0.0
          // The click does not mark anything directly. A verified user's click clears the old
          // action error and then stores this ledger in defaulterConfirmation for whoever observes
          // that state.
          Button(onClick = {
                // Unverified users need approval before a customer can be marked as defaulter.
                if (!isUserVerified) {
                  onApprovalRequired()
                } else {
                  viewModel.clearDefaulterActionError()
                  defaulterConfirmation.value = ledger
                }
              }, modifier =
              Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = canMark, shape =
              RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor =
              MaterialTheme.colorScheme.errorContainer, contentColor =
              MaterialTheme.colorScheme.onErrorContainer)){ ReportsMarkDefaulterContent(markingDefaulter,
              customerDefaulter) }
        }
        // An existing defaulter record takes precedence over the balance message. A NaN balance
        // fails the <= 0.0 check, so it shows no message here even though canMark is false.
        if (customerDefaulter != null) {
          Text(text = "Customer is in your defaulter list. Account balance is unchanged.", color =
              MaterialTheme.colorScheme.onPrimaryContainer, style =
              MaterialTheme.typography.bodySmall)
        } else if (ledger.balance <= 0.0){
          Text(text = "Only customers who owe you money can be marked as defaulters.", color =
              MaterialTheme.colorScheme.onPrimaryContainer, style =
              MaterialTheme.typography.bodySmall)
        }
        // The error is hidden while a confirmation is pending. The button click clears the error
        // and sets the confirmation, so an old error never shows beside a new request.
        if (defaulterError != null && defaulterConfirmation.value == null){
          Text(text = defaulterError, color = MaterialTheme.colorScheme.onPrimaryContainer, style =
              MaterialTheme.typography.bodySmall)
        }
        Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor =
            MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
          // Arguments are passed by position, so their order must match the parameters of
          // ReportsStatementCardContent. The shared date, picker, reconciliation and export states
          // are handed down so that the card can update them.
          ReportsStatementCardContent(dateRangeError, filteredEntries, showReconciliation, ledger,
              range, reconciled, state, viewModel, screen, startDate, endDate, canExportStatement,
              documentManager, sharedPrefs, totalYouGave, totalYouGot, periodNetChange,
              exportMessage, exportError, activePicker)
        }
        // Only asks the view model to clear the selected ledger. This panel does not hide itself,
        // so whether it goes away depends on how the caller reacts to that state.
        TextButton(onClick = { viewModel.clearSelectedLedger() }) {
          Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
              verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.AutoMirrored.Default.KeyboardArrowLeft, tint =
                MaterialTheme.colorScheme.onPrimaryContainer, contentDescription = "Back to list")
            Text(text = "Back to customers", color = MaterialTheme.colorScheme.onPrimaryContainer)
          }
        }
      }
    }

  }
}
