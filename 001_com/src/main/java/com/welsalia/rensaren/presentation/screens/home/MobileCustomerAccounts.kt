/*
 * Renders the mobile home screens for the outstanding-customers list and one customer's statement
 * from data, state and callbacks that the caller supplies. Both screens cap a LazyColumn at 720dp
 * and fill it with items under fixed keys, so Compose can track each section. The statement screen
 * also takes three composable slots: filters and defaulter actions scroll with the list, while
 * entry actions stay pinned below it. Each entry row works out its click label and icon from the
 * entry type. It then picks a stacked or side-by-side layout from the width, the font scale and
 * the length of the amount text.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.StatementRange
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.presentation.util.statementDate
import kotlin.math.abs

/**
 * Lists customers under a search heading, keeping the only state the list needs in the caller's
 * LazyListState.
 */
@Composable
fun MobileOutstandingCustomers(
    customers: List<OutstandingCustomerModel>,
    listState: LazyListState,
    search: String,
    onSearch: (String) -> Unit,
    loading: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    photoFor: (OutstandingCustomerModel) -> String?,
    onProfile: (String) -> Unit,
    onStatement: (String) -> Unit
) {
    // TopCenter keeps the width-capped list centred on wide screens instead of pinned to the left
    // edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(MobileDesign.pagePadding),
            modifier = Modifier.widthIn(max = 720.dp).fillMaxSize()
        ) {
            item(key = "heading") {
                OutstandingCustomersHeading(search, onSearch, loading, error, onRefresh)
            }
            // Keys come from customerId, so each ID must appear only once, because LazyColumn
            // rejects duplicate keys.
            items(customers, key = { it.customerId }) { customer ->
                OutstandingCustomerItem(customer, photoFor, onProfile, onStatement)
            }
            // The empty placeholder appears only after loading has finished without an error,
            // since the heading is given loading and error. For example, an empty list with
            // loading true adds no "empty" item.
            if (customers.isEmpty() && !loading && error == null) {
                item(key = "empty") { EmptyOutstandingCustomers(search, onSearch) }
            }
        }
    }
}

/**
 * Builds the statement as one scrolling list with a fixed action area beneath it. Every action and
 * slot is wired by the caller, so this function only arranges and forwards them.
 */
@Composable
fun MobileCustomerStatement(
    ledger: CustomerLedgerModel,
    range: StatementRange,
    listState: LazyListState,
    refreshing: Boolean,
    canRefresh: Boolean,
    canExport: Boolean,
    hasExportPermission: Boolean,
    canViewBills: Boolean,
    dateError: String?,
    ledgerError: String?,
    reconciled: Boolean,
    exportMessage: String?,
    exportError: String?,
    onProfile: () -> Unit,
    onCall: (() -> Unit)?,
    onRefresh: () -> Unit,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    onEntryOpen: (CustomerLedgerEntryModel) -> Unit,
    filters: @Composable () -> Unit,
    defaulterActions: @Composable () -> Unit,
    entryActions: @Composable () -> Unit
) {
    // Keying on the customer ID resets the details toggle to false when another customer's ledger
    // is shown, and rememberSaveable keeps the toggle across configuration changes.
    var showDetails by rememberSaveable(ledger.customer.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight(1f) gives the list only the height left over, so the entryActions surface below
        // it stays on screen instead of being pushed off.
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(MobileDesign.pagePadding),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth().weight(1f)
        ) {
        // The item order fixes the screen order: header, balance, filters, export, the
        // transactions heading, then the entries.
        item(key = "customer") { CustomerStatementHeader(ledger, onProfile, onCall) }
        item(key = "balance") { StatementBalance(ledger) }
        item(key = "filters") { filters() }
        item(key = "export") {
            StatementExport(
                hasExportPermission, canExport, onShare, onDownload, dateError, range,
                showDetails, { showDetails = it }, ledger, reconciled,
                ledgerError, exportError, exportMessage
            )
        }
        item(key = "transactions") { TransactionsHeader(onRefresh, canRefresh, refreshing) }
        // The "entry:" prefix keeps entry keys apart from the fixed keys such as "empty" or
        // "opening". IDs must still be unique within range.entries.
        items(range.entries, key = { "entry:${it.id}" }) { entry ->
            MobileStatementEntry(entry, canViewBills) { onEntryOpen(entry) }
        }
        if (range.entries.isEmpty()) item(key = "empty") { EmptyStatement() }
        // The opening balance row comes after the entries, closing the list, and is shown even
        // when no entries are in range.
        item(key = "opening") { OpeningBalanceRow(range) }
        item(key = "defaulter") { DefaulterActionsItem(defaulterActions) }
        }
        // This surface sits outside the LazyColumn, so the entry actions do not scroll with the
        // statement.
        Surface(color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) { entryActions() }
        }
    }
}

@Composable
private fun StatementExportActions(
    enabled: Boolean,
    onShare: () -> Unit,
    onDownload: () -> Unit
) {
    // The choice depends on maxWidth, which BoxWithConstraints measures before the buttons are
    // laid out.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Stack the buttons on narrow screens or with large font scaling
        val stack = maxWidth < 340.dp ||
            LocalDensity.current.fontScale > 1.3f
        // A width under 340dp stacks the buttons, as does a font scale above 1.3. For example,
        // 320dp at scale 1.0 stacks, and so does 400dp at scale 1.5.
        if (stack) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
                ShareStatementAction(onShare, enabled, Modifier.fillMaxWidth())
                DownloadStatementAction(onDownload, enabled, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row width evenly between the two buttons, after the 12dp
                // gap.
                ShareStatementAction(onShare, enabled, Modifier.weight(1f))
                DownloadStatementAction(onDownload, enabled, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun MobileStatementEntry(entry: CustomerLedgerEntryModel, canViewBills: Boolean, onOpen: () -> Unit) {
    // A bill opens only when the user may view bills, the bill ID is non-blank and the type is not
    // a bill receipt or payment. A null bill makes the comparison false, so the row shows "Open
    // entry".
    val openable = canViewBills &&
        entry.bill?.id?.isNotBlank() == true &&
        (entry.type !in listOf("bill_receipt", "bill_payment"))
    val action = if (openable) "View bill" else "Open entry"
    // Types not listed fall back to the generic document icon. Sale types share the receipt icon,
    // and purchase types share the cart icon.
    val icon = when (entry.type) {
        "opening_balance" -> Icons.Default.AccountBalanceWallet
        "sale" -> Icons.AutoMirrored.Filled.ReceiptLong
        "sale_credit" -> Icons.AutoMirrored.Filled.ReceiptLong
        "sale_return" -> Icons.AutoMirrored.Filled.ReceiptLong
        "purchase_credit" -> Icons.Default.ShoppingCart
        "you_got" -> Icons.Default.SouthWest
        "purchase_return" -> Icons.Default.ShoppingCart
        "you_gave" -> Icons.Default.NorthEast
        "bill_payment" -> Icons.Default.NorthEast
        "bill_receipt" -> Icons.Default.SouthWest
        "purchase" -> Icons.Default.ShoppingCart
        else -> Icons.Default.Description
    }
    // The whole row is one button, and the action text becomes its accessibility click label.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = action,
                onClick = onOpen
            )
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // When statementDate returns null, the row shows fallback text instead of a formatted
        // date.
        Text(
            statementDate(entry.createdAt)?.let { formatDate(it) } ?: "Date unavailable",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The amount shown is the balance change without its sign, or the raw amount when the
            // change is exactly zero. For example, a delta of -250.0 shows 250.0, while a delta of
            // 0.0 with an amount of 80.0 shows 80.0.
            val entryAmount = formatCurrency(
                if (entry.balanceDelta == 0.0) entry.amount else abs(entry.balanceDelta)
            )
            // Stack identity and amount when space is tight or the amount is long
            val stack = maxWidth < 300.dp ||
                LocalDensity.current.fontScale > 1.3f ||
                entryAmount.length > 14
            if (stack) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    StatementIdentity(icon, entry)
                    // Even when stacked, the amount column stays end-aligned, so amounts line up
                    // at the right edge.
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                        StatementMovement(entryAmount, entry, action)
                    }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With weights of 1.5 and 1, the identity gets 60% of the row width after the
                    // gap, and the amount gets 40%.
                    Column(Modifier.weight(1.5f), horizontalAlignment = Alignment.Start) {
                        StatementIdentity(icon, entry)
                    }
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                        StatementMovement(entryAmount, entry, action)
                    }
                }
            }
        }
        // Blank notes are skipped, and long notes are cut to two lines with an ellipsis.
        entry.note?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // The cash line appears if either side is positive, and then both sides are shown,
        // including a zero.
        if (entry.cashIn > 0 || entry.cashOut > 0) {
            Text(
                "In ${formatCurrency(entry.cashIn)} · Out ${formatCurrency(entry.cashOut)}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Any warning is shown in the error colour under the entry details.
        entry.warning?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Each row ends with its own divider, so the last entry is also followed by one.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
