/*
 * Draws one row of a lazy customer list for the item at a given index, casting that item to
 * CustomerModel and laying out an avatar, a details list item and an optional edit button in a
 * rounded row. Taps are routed to the supplied callbacks, and the permission checks on prefs
 * decide whether the Edit button is shown and where a tap on the details leads. The permissions
 * are read each time the row composes, not stored.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.util.SharedPrefs

// Item content of the customers list: avatar, a clickable list item with the customer's
// details and, when the user may edit parties, an edit button.
class CustomerItemContent(
    private val items: List<*>,
    private val onCustomerProfile: (CustomerModel) -> Unit,
    private val prefs: SharedPrefs,
    private val onCustomerOpen: (CustomerModel) -> Unit,
    private val onCustomerEdit: (CustomerModel) -> Unit,
) {
    /**
     * Being an operator, an instance is called like a function with (scope, index); the index must
     * be within items, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is checked at runtime, so any item that is not a CustomerModel, null included,
        // throws ClassCastException here.
        val customer = items[index] as CustomerModel
        // Clipping comes before background so the surface colour follows the 18dp corners, and
        // padding comes after it so the inset area is coloured too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A tap on the avatar always opens the profile, whatever the permissions, unlike a tap
            // on the details beside it.
            CustomerAvatar(
                name = customer.name,
                photo = customer.photo,
                onClick = {
                    onCustomerProfile(customer)
                },
            )
            // weight(1f, true) makes the details take all width left after the avatar and any Edit
            // button, which pushes that button to the row's end.
            ListItem(
                headlineContent = {
                    Text(
                        text = customer.name,
                        style = MaterialTheme.typography.titleMedium
                            .copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                },
                supportingContent = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // isNullOrBlank drops null, empty and whitespace-only numbers, so a
                        // mobileNo of "  " shows neither the phone icon nor its text.
                        if (!customer.mobileNo.isNullOrBlank()) {
                            // The icon has a null contentDescription because the number shown next
                            // to it carries the information.
                            Icon(
                                imageVector = Icons.Outlined.Phone,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = customer.mobileNo.orEmpty(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The code line is shown for every customer, for example id 42 renders as
                        // "Code 42" in monospace.
                        Text(
                            text = "Code ${customer.id}",
                            style = MaterialTheme.typography.bodySmall
                                .copy(fontFamily = FontFamily.Monospace),
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f, true)
                    .clickable(
                        onClickLabel = "View outstanding for ${customer.name}",
                        role = Role.Button,
                        onClick = {
                            // Users without access to the outstanding view land on the profile.
                            if (prefs.can("parties.view")) {
                                // Only users for whom prefs.can("parties.view") is true get the
                                // outstanding view callback.
                                onCustomerOpen(customer)
                            } else {
                                onCustomerProfile(customer)
                            }
                        },
                    ),
                colors = ListItemDefaults.colors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
            // Without "parties.edit" the button is not composed at all, and the weighted details
            // take its width.
            if (prefs.can("parties.edit")) {
                TextButton(
                    onClick = {
                        onCustomerEdit(customer)
                    },
                ) {
                    Text("Edit")
                }
            }
        }
    }
}
