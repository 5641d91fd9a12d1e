/*
 * Draws one entry of the business switcher: the shop logo, the shop name, a role and status line,
 * and either an "Active" badge or a Switch button at the end. The whole row and the button call
 * the same onSwitch. The row click is enabled only when canSwitch is true and the row is not
 * active. The button appears only on inactive rows and depends on canSwitch alone.
 */
package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BusinessSummary
import com.welsalia.rensaren.presentation.components.ShopLogo
import com.welsalia.rensaren.presentation.components.StatusBadge

// One business of the switcher list: logo, shop name, the user's role there, and the switch action.
@Composable
internal fun BusinessRow(
    business: BusinessSummary,
    active: Boolean,
    canSwitch: Boolean,
    onSwitch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            // The active business is not clickable; the caller also ignores it.
            .clickable(enabled = canSwitch && !active, role = Role.Button, onClick = onSwitch)
            .heightIn(min = 56.dp)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // heightIn comes before padding, so the 56dp minimum includes the 8dp top and bottom
        // padding, which leaves 40dp for content, exactly this logo's size.
        ShopLogo(business.shop.name, business.shop.logoUrl, size = 40.dp)
        // weight(1f) gives the text column all the width left after the logo and the trailing
        // badge or button. A long shop name is then cut with an ellipsis instead of pushing the
        // action off the row.
        Column(Modifier.weight(1f)) {
            Text(
                business.shop.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the exact string "owner" is labelled Owner; any other value, such as "admin" or
            // "Owner", shows as "Staff · " followed by shopStatus unchanged.
            Text(
                (if (business.accessRole == "owner") "Owner" else "Staff") + " · " + business.shopStatus,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The current business gets a badge instead of a button, so it has no switch control at
        // all.
        if (active) {
            StatusBadge("Active")
        } else {
            TextButton(onSwitch, enabled = canSwitch) { Text("Switch") }
        }
    }
}
