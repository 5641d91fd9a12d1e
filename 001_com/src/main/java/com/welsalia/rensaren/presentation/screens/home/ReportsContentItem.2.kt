package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate

import kotlin.math.abs

@Composable
private fun ReportsContent(
    uiState: ReportsUiState,
    onCustomerOpen: (OutstandingCustomerModel) -> Unit,
    customersById: Map<String, CustomerModel>,
    viewModel: BusinessViewModel = hiltViewModel()
) {

    LazyColumn(modifier = Modifier.fillMaxSize()) {

        items(uiState.items) {

            val customer = it
            val amount = customer.balance
            val name = customer.name
            // Prefer the outstanding entry's own photo, fall back to the customer record
            val photo = when {
                // A blank photo string counts as missing. If customerId is not in customersById,
                // the photo is null.
                !customer.photo.isNullOrBlank() -> customer.photo
                else -> customersById[customer.customerId]?.photo
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(start = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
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
                            viewModel.loadCustomerLedger(customer.customerId)
                        }
                        .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight lets the name column shrink, so long names don't push the amount
                    // column off the end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = customer.name,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Entries with no lastUpdated show "No updates" instead of a date.
                        Text(
                            text = customer.lastUpdated?.let { formatDate(it).toString() } ?: "No updates",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = when {
                                // A positive balance means the customer owes the shop and a
                                // negative one means the shop owes the customer. The label carries
                                // the sign because the amount below is shown as its absolute
                                // value, so -250 appears as 250 under "Payable".
                                amount > 0 -> "Receivable"
                                amount < 0 -> "Payable"
                                else -> "Settled"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // Only receivables use the primary color; payable and settled amounts
                        // share onSurface.
                        Text(
                            text = formatCurrency(abs(amount)),
                            color = if (amount > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // A divider is drawn after every row, including the last.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))

        }
    }
}
