/*
 * Draws the rows of the home reports screen: one card per ledger entry, and a scrolling list of
 * customers with money outstanding. ReportsContentItem is built once with a ledger, its entries
 * and an open callback, then invoked with a lazy-list index to draw that entry's card.
 * OutstandingCustomerList builds a LazyColumn that puts a search item first, fed by the shared
 * search state, followed by one row per outstanding customer. Avatar taps go to onCustomerOpen,
 * while taps on the rest of a row ask the BusinessViewModel to load that customer's ledger.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.statementBalance
import com.welsalia.rensaren.presentation.util.statementType

import kotlin.math.abs
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.util.formatDate

/**
 * Keeps a ledger's entries together with the ledger they belong to, so every card can pass both to
 * onEntryOpen. The index given to invoke must fall inside items, or the lookup throws.
 */
class ReportsContentItem(private val items: List<CustomerLedgerEntryModel>, private val onEntryOpen: (CustomerLedgerModel, CustomerLedgerEntryModel) -> Unit, private val ledger: CustomerLedgerModel)
{
    /**
     * Draws the card for items[index] in three columns: entry details on the left, an increase in
     * balance in the middle and a decrease on the right.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {

        val entry = items[index]
        val bill = entry.bill
        // The bill can open only when it exists and its id is neither null nor blank, since "==
        // true" turns a null chain into false. For example, a "bill" entry with bill id "b1" gets
        // "View bill", while a "bill_receipt" entry with the same bill gets "View transaction".
        val canOpenBill = bill?.id?.isNotBlank() == true
        // Bill receipts and payments open as transactions even when a bill is attached
        val onClickLabel = if (canOpenBill && entry.type !in listOf("bill_receipt", "bill_payment")) "View bill" else "View transaction"
        // IntrinsicSize.Min makes the row as tall as its tallest child, with at least 72dp, so the
        // two fillMaxHeight boxes stretch to match the details column. The click lambda is
        // remembered on onEntryOpen, ledger and entry, so it is rebuilt only when one of them
        // changes. clip comes before background so the fill follows the rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = 72.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
                    shape = RoundedCornerShape(10.dp),
                )
                .clickable(onClickLabel = onClickLabel, role = Role.Button, onClick = remember(onEntryOpen, ledger, entry) { { onEntryOpen(ledger, entry) } }),
            verticalAlignment = Alignment.Top,
        ) {
            // With weights 1.35, 0.9 and 0.9, the details column takes 1.35 / 3.15, about 43% of
            // the row width, and each amount box takes about 29%.
            Column(
                modifier = Modifier
                    .weight(1.35f)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Shows the running balance when the entry carries one, and otherwise falls back
                // to the plain amount.
                Text(
                    text = entry.runningBalance?.let { "Bal. ${statementBalance(it)}" } ?: "Amount ${formatCurrency(entry.amount)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Box(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = statementType(entry.type),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Shows the bill number only when both the bill and its number are non-null.
                entry.bill?.billNumber?.let { billNumber ->
                    Text(
                        text = billNumber,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Exact comparison with 0.0. In this case both amount boxes stay empty, so this
                // line is the only place the amount appears as a change.
                if (entry.balanceDelta == 0.0)
                    Text(
                        text = "Amount ${formatCurrency(entry.amount)} · No balance change",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                // Drops null and blank parts and joins the rest with " · ". For example, status
                // "paid" with payment mode "cash" gives "paid · cash", status "paid" with no mode
                // gives "paid", and two blank values draw nothing.
                listOfNotNull(entry.status, entry.paymentMode)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .takeIf { it.isNotBlank() }
                    ?.let { summary ->
                        Text(
                            text = summary,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                // A blank note is skipped, and a long note is cut to two lines with an ellipsis.
                entry.note?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(
                        text = note,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Cash figures appear only when at least one side is positive, and both are then
                // shown, including a zero side.
                if (entry.cashIn > 0.0 || entry.cashOut > 0.0)
                    Text(
                        text = "In ${formatCurrency(entry.cashIn)} · Out ${formatCurrency(entry.cashOut)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                // The warning text is drawn in the theme's error colour.
                entry.warning?.let { warning ->
                    Text(
                        text = warning,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Repeats the click label as visible text, so the card tells the user what a tap
                // opens.
                Text(
                    text = onClickLabel,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The middle box is drawn for every entry but holds text only for a positive delta.
            // For example, a delta of 250.0 shows formatCurrency(250.0) here and leaves the right
            // box empty.
            Box(
                modifier = Modifier
                    .weight(0.9f)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (entry.balanceDelta > 0.0)
                    Text(
                        text = formatCurrency(entry.balanceDelta),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
            }
            // Shows a negative delta as its absolute value. For example, -250.0 appears as
            // formatCurrency(250.0) here while the middle box stays empty.
            Box(
                modifier = Modifier
                    .weight(0.9f)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (entry.balanceDelta < 0.0)
                    Text(
                        text = formatCurrency(abs(entry.balanceDelta)),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
            }
        }
    }
}

/**
 * The outstanding customers under the search band: a tap on the avatar calls onCustomerOpen, a tap
 * on the rest of the row loads that customer's statement.
 */
@Composable
internal fun OutstandingCustomerList(
    customers: List<OutstandingCustomerModel>,
    search: MutableState<String>,
    onCustomerOpen: (OutstandingCustomerModel) -> Unit,
    customersById: Map<String, CustomerModel>,
    viewModel: BusinessViewModel,
) {

    // The whole list, search item included, scrolls as one LazyColumn filling the available space.
    LazyColumn(modifier = Modifier.fillMaxSize()) {

        // A ReportsSearchItem is built around the shared search state and invoked in this item's
        // scope, under the fixed key "search".
        item(key = "search") { ReportsSearchItem(search)(this) }

        // Each customer row is keyed by customerId, so those ids must be unique, because
        // LazyColumn rejects duplicate keys.
        items(customers, key = { it.customerId }) {

            val customer = it
            val name = customer.name
            // Prefer the outstanding entry's own photo, fall back to the customer record
            val photo = when {
                // A null or blank photo on the outstanding entry falls through to the customer
                // map. When that id has no entry in customersById, null is passed to the avatar.
                !customer.photo.isNullOrBlank() -> customer.photo
                else -> customersById[customer.customerId]?.photo
            }

            // The outer row pads only its start edge, and the inner clickable row adds its own
            // padding, so the ripple covers everything but the avatar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(start = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar has its own click handler, which calls onCustomerOpen with the
                // outstanding entry rather than loading the ledger.
                CustomerAvatar(
                    name = name,
                    photo = photo,
                    onClick = {
                        onCustomerOpen(customer)
                    }
                )

                // This inner row takes the width left after the avatar, so a tap on the text or
                // amount loads the customer's ledger, while a tap on the avatar calls
                // onCustomerOpen instead.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "View outstanding for ${customer.name}"
                        ) {
                            // Only the customer id is handed to the view model, and this call
                            // returns nothing to the list.
                            viewModel.loadCustomerLedger(customer.customerId)
                        }
                        .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The identity column takes all the width left after the amount, which pushes
                    // the amount to the row's end.
                    Column(modifier = Modifier.weight(1f)) { CustomerIdentity(customer) }
                    Column(horizontalAlignment = Alignment.End) { CustomerAmount(customer) }
                }
            }
            // A divider follows every customer row, the last one included.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))

        }
    }
}
