/*
 * Renders one product row of a billing product picker, choosing an add or a remove action
 * depending on whether the product already has a draft bill row. The row takes its product by
 * index from the shared list and looks up the draft in the selected map by product id. When a
 * draft exists, that draft's quantity and price inputs appear under the row. Layout differs
 * between mobile and wider screens, and adding is blocked while a search is pending.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant

/**
 * Holds the list, the selection map keyed by product id, and the callbacks, so that invoke can be
 * called once per lazy-list index.
 */
internal class BillingProductPickerItem(
    private val items: List<ProductModel>,
    private val selected: Map<String, DraftBillRow>,
    private val mobile: Boolean,
    private val enabled: Boolean,
    private val onChange: (DraftBillRow) -> Unit,
    private val onRemove: (ProductModel) -> Unit,
    private val onAdd: (ProductModel) -> Unit,
    private val searchState: BillingProductSearchState
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the range of items, or the lookup throws
        // IndexOutOfBoundsException.
        val product = items[index]

        // A null draft means the product is not yet in the bill; this one lookup drives the label,
        // the button choice and the inputs below.
        val draft = selected[product.id]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = if (mobile) 12.dp else 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Artwork only on mobile and when the font scale leaves enough room
            if (mobile && LocalDensity.current.fontScale <= 1.3f) {
                ShopObjectArtwork(
                    variant = ShopObjectVariant.Stock,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1f lets the text column take the remaining width, which keeps the action
            // button at the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(product.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    text = "Stock ${product.stock} · ${product.companyName.orEmpty()}",
                    style = MaterialTheme.typography.bodySmall
                )
                if (draft != null) {
                    Text(
                        "In bill · edit quantity and price below",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            if (mobile) {
                // Add is disabled when the picker is disabled or while searchState.pending is
                // true. Remove checks only enabled, so a product can still be removed during a
                // pending search.
                if (draft == null) PrimaryButton("Add", { onAdd(product) }, enabled = enabled && !searchState.pending)
                else TextButton(onClick = { onRemove(product) }, enabled = enabled) { Text("Remove") }
            } else {
                if (draft == null) {
                    IconButton(
                        onClick = { onAdd(product) },
                        enabled = enabled && !searchState.pending
                    ) { Icon(Icons.Default.Add, null) }
                } else {
                    IconButton(onClick = { onRemove(product) }, enabled = enabled) {
                        Icon(Icons.Default.Delete, null)
                    }
                }
            }
        }
        if (draft != null) {
            // Removing from the inputs goes through the same onRemove(product) as the row button,
            // so both paths act alike.
            BillingItemInputs(
                item = draft,
                enabled = enabled,
                onChange = onChange,
                onRemove = {
                    onRemove(product)
                }
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The divider is drawn after the optional inputs, so each product's block ends with a
        // single separator.
        HorizontalDivider()
    }
}
