/*
 * Renders the body of a card that shows who listed a record. A header row with a store icon and
 * label turns to the primary color when the viewer is the owner. Below a faint divider, shop name,
 * owner, contact and address rows follow, each drawn through the screen's InfoDetailRow.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.PublisherInfo

@Composable
internal fun ColumnScope.PublisherCardBody(
    info: PublisherInfo,
    screen: DefaulterDetailScreen,
    isOwner: Boolean
) {
// Although declared on ColumnScope, the body lays out its own padded Column, so its 16dp inset
// applies on every side.
Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
    Row(
        modifier = Modifier.padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(
            Icons.Default.Store, null,
            modifier = Modifier.size(18.dp),
            tint = if (isOwner) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(8.dp))
        Text(
            if (isOwner) "Listed by You" else "Listed by",
            style = MaterialTheme.typography.titleSmall,
            color = if (isOwner) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold
        )
    }
    // The outline color at 15% alpha keeps the divider faint.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
    Spacer(Modifier.height(12.dp))
    // Each detail row is skipped when its value is null or only whitespace, so missing fields
    // leave no empty row.
    if (!info.shopName.isNullOrBlank()) {
        screen.InfoDetailRow(Icons.Default.Storefront, "Shop Name", info.shopName)
        Spacer(Modifier.height(10.dp))
    }
    if (!info.name.isNullOrBlank()) {
        screen.InfoDetailRow(Icons.Default.Person, "Owner", info.name)
        Spacer(Modifier.height(10.dp))
    }
    // The contact row adds no spacer after itself, unlike the shop name and owner rows.
    if (!info.phone.isNullOrBlank()) {
        screen.InfoDetailRow(Icons.Default.Phone, "Contact", info.phone)
    }
    // The address row puts its spacer before itself. With only a shop name and an address, the gap
    // between them is 10dp + 10dp = 20dp.
    if (!info.shopAddress.isNullOrBlank()) {
        Spacer(Modifier.height(10.dp))
        screen.InfoDetailRow(Icons.Default.LocationOn, "Address", info.shopAddress)
    }
}
}
