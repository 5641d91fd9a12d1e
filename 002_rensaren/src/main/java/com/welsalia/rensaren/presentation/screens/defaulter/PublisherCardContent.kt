/*
 * Renders the body of a publisher card for a listing: a header, a faint divider, then one detail
 * row for each PublisherInfo field that has text. The header reads "Listed by You" in the theme's
 * primary colour when isOwner is true, otherwise "Listed by" in the muted onSurfaceVariant colour.
 * Each row is drawn by DefaulterDetailScreen.InfoDetailRow, so the rows' layout and style come
 * from that screen.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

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

/**
 * Holds no Compose state of its own; everything shown is read from the constructor values on each
 * composition, and being private it can only be used from this file.
 */
private class PublisherCardContent(
    private val info: PublisherInfo,
    private val screen: DefaulterDetailScreen,
    private val isOwner: Boolean
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Icon and header text share the same isOwner colour switch; contentDescription is
                // null, so the icon is treated as decorative by accessibility services.
                Icon(Icons.Default.Store, contentDescription = null, modifier = Modifier.size(18.dp), 
                    tint = if (isOwner) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                Text(text = if (isOwner) "Listed by You" else "Listed by", 
                    color = if (isOwner) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            }
            // Alpha 0.15 keeps the divider a faint tint of the outline colour.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
            Spacer(Modifier.height(12.dp))
            // isNullOrBlank skips null, empty and whitespace-only values, so a field of "  " gets
            // no row.
            if (!info.shopName.isNullOrBlank()) {
                screen.InfoDetailRow(Icons.Default.Storefront, "Shop Name", info.shopName)
                Spacer(Modifier.height(10.dp))
            }
            if (!info.name.isNullOrBlank()) {
                screen.InfoDetailRow(Icons.Default.Person, "Owner", info.name)
                Spacer(Modifier.height(10.dp))
            }
            // The phone row has no trailing spacer; the address row puts its 10dp gap before
            // itself instead, so a card that ends on the phone row ends without an extra gap.
            if (!info.phone.isNullOrBlank()) {
                screen.InfoDetailRow(Icons.Default.Phone, "Contact", info.phone)
            }
            if (!info.shopAddress.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                screen.InfoDetailRow(Icons.Default.LocationOn, "Address", info.shopAddress)
            }
        }
    }
}
