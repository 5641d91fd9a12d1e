/*
 * Draws one customer row for a lazy list: invoke picks the customer by index, shows a full-width
 * button that passes it to onSelect, and on mobile adds a divider beneath.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welsalia.rensaren.data.model.CustomerModel

/** Row content for each customer in the billing customer picker's lazy list. */
internal class BillingCustomerItem(
    private val items: List<CustomerModel>,
    private val onSelect: (CustomerModel) -> Unit,
    private val mobile: Boolean
) {

    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        // index must be in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        val c = items[index]
        TextButton(
            onClick = { onSelect(c) },
            modifier = Modifier.fillMaxWidth(),
            content = { BillingCustomerLabel(mobile, c) }
        )
        // Only mobile rows get a divider separating them from the next row.
        if (mobile) {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}
