/*
 * Renders one outstanding-customer row for narrow screens, built from two shared pieces: the
 * identity text (name and last-update date) and the amount block (balance label and absolute
 * amount). The row is an extension on BoxWithConstraintsScope so it can read maxWidth, which with
 * the font scale picks either a stacked column or a two-column split. CustomerIdentity and
 * CustomerAmount emit bare Text calls with no container of their own, so the caller's Column sets
 * their spacing and alignment.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate
import kotlin.math.abs

import com.welsalia.rensaren.data.model.OutstandingCustomerModel

@Composable
internal fun BoxWithConstraintsScope.MobileOutstandingCustomerRow(
    customer: OutstandingCustomerModel,
) {
    // Stack identity and amount in one column when the row is narrow or the font is enlarged.
    val denseLayout = maxWidth < 260.dp || LocalDensity.current.fontScale > 1.3f

    // The chevron always comes last, after whichever layout is chosen.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, at 240.dp wide, or at fontScale 1.5 at any width, both pieces share one
        // column; at 320.dp and scale 1.0 they split.
        if (denseLayout) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                CustomerIdentity(customer)
                CustomerAmount(customer)
            }
        } else {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                CustomerIdentity(customer)
            }

            // Both columns take weight 1f, so identity and amount each get half of the width left
            // after the chevron and the 8.dp gaps.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
            ) {
                CustomerAmount(customer)
            }
        }

        // With contentDescription set to null, accessibility services skip the chevron.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The customer's name and last update, shared by the desktop and mobile outstanding lists. */
@Composable
internal fun CustomerIdentity(customer: OutstandingCustomerModel) {
    Text(text = customer.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
    // When lastUpdated is null, the text shows "No updates" instead of a date.
    Text(
        text = customer.lastUpdated?.let { formatDate(it).toString() } ?: "No updates",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge
    )
}

/** The balance label and absolute amount, shared by the desktop and mobile outstanding lists. */
@Composable
internal fun CustomerAmount(customer: OutstandingCustomerModel) {
    val amount = customer.balance
    Text(
        text = when {
            amount > 0 -> "Receivable"
            amount < 0 -> "Payable"
            else -> "Settled"
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
    // abs drops the sign because the label above already shows the direction, so -150 and 150 both
    // format as 150; only positive balances use the primary color.
    Text(
        text = formatCurrency(abs(amount)),
        color = if (amount > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )
}
