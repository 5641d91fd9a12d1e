/*
 * Renders the home screen header: the selected module's title above a tappable row with the shop
 * logo, shop name and a down arrow. Tapping the row only sets showBusinessSwitcher to true, so
 * opening the switcher is left to whatever observes that state. The row is disabled while the
 * business state reports a save in progress or a logo save is running. Both the logo and the name
 * read the shop name from SharedPrefs and fall back to defaults when none is stored.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.ShopLogo
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.util.SharedPrefs

// ── Business header: module title + business switcher button ─────────────────
@Composable
internal fun BusinessHeader(
    selectedModule: HomeModule,
    businessState: State<BusinessUiState>,
    logoSaving: MutableState<Boolean>,
    showBusinessSwitcher: MutableState<Boolean>,
    sharedPrefs: SharedPrefs,
    shopLogo: String?
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(selectedModule.title, style = MaterialTheme.typography.titleLarge)
        // Both flags must be false for taps to register. For example, isSaving false with
        // logoSaving true still disables the row, so a business switch cannot start mid-save.
        val businessSwitchEnabled = !businessState.value.isSaving && !logoSaving.value
        // Clip comes before clickable so the press indication follows the 8dp rounded corners.
        // Padding comes last, so the padded edges still fall inside the tap target.
        val businessSwitchModifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = businessSwitchEnabled, role = Role.Button) { showBusinessSwitcher.value = true }
            .heightIn(min = 36.dp)
            .padding(horizontal = 8.dp)
        Row(
            modifier = businessSwitchModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The logo falls back to "Shop" while the label below falls back to "RensaRen", so
            // the two differ when no name is stored.
            ShopLogo(
                shopName = sharedPrefs.shopName ?: "Shop",
                logoPath = shopLogo,
                size = 28.dp
            )
            // weight(1f) gives the name whatever width the 28dp logo and 18dp arrow leave. A long
            // name is then cut to one ellipsized line rather than pushing the arrow out.
            Text(
                text = sharedPrefs.shopName ?: "RensaRen",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Clickable merges this description into the row's semantics, so screen readers
            // announce what tapping does.
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "Switch business",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
