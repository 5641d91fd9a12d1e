/*
 * Renders the intro block at the top of the subscriptions list, and the mobile flag picks one of
 * two layouts. On mobile, an 80dp artwork sits beside a column with the heading and a one-line
 * summary. Otherwise the heading comes first, then a longer pricing paragraph and a note on what
 * still works after expiry, with 8dp spacers between them. As an extension on LazyItemScope, it
 * can only be called from inside a lazy list item.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant

@Composable
internal fun LazyItemScope.ShopsAndStaffIntroContent(mobile: Boolean) {
    if (mobile) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ShopObjectArtwork(ShopObjectVariant.Payments, Modifier.size(80.dp))
            // weight(1f) gives the text column the width left after the 80dp artwork and 16dp gap,
            // so long text wraps instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Your shops & staff", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "One owned business is free. Renew plans manually.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    } else {
        // This branch emits its children with no wrapping Column, so the caller's layout decides
        // how they stack.
        Text("Your shops & staff", style = MaterialTheme.typography.headlineSmall)
    }
    // The four separate non-mobile checks emit spacer, paragraph, spacer and note in that order
    // after the heading.
    if (!mobile) {
        Spacer(Modifier.height(8.dp))
    }
    if (!mobile) {
        Text(
            "One owned business is free. Each additional business and every staff member in each shop has a separate plan. You pay or renew manually; there is no automatic debit.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (!mobile) {
        Spacer(Modifier.height(8.dp))
    }
    if (!mobile) {
        Text(
            "After expiry, existing permitted viewing and exports remain available. Add, edit and delete actions require renewal. Staff permissions and shop approval still apply. Staff can make changes only while both their plan and the shop’s plan allow it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
