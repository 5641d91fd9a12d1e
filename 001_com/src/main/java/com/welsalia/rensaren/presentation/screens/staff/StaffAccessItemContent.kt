/*
 * Draws the top of the staff access list: the shop name, text on permissions and per-person
 * subscription billing, a button to the subscriptions screen and an Add Staff Member button. The
 * mobile flag picks larger, full-width controls with MobileDesign shapes and adds people artwork
 * beside the name. The function reads loading and error state it does not own and writes editing
 * and editor, which the add button sets to start a new entry.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.data.model.StaffAccess
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.screens.subscriptions.SubscriptionsScreen
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.SharedPrefs

@Composable
internal fun LazyItemScope.StaffAccessItemContent(
    mobile: Boolean,
    prefs: SharedPrefs,
    navigator: Navigator,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    editing: MutableState<StaffAccess?>,
    editor: MutableState<Boolean>,
) {
    // On mobile the name takes weight 1f, so it fills whatever width the fixed 80dp artwork leaves
    // in the row.
    if (mobile) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Text needs a non-null String, so a null shopName shows as blank.
            Text(
                prefs.shopName.orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
            )
            ShopObjectArtwork(
                variant = ShopObjectVariant.People,
                modifier = Modifier.size(80.dp),
            )
        }
    } else Text(
        prefs.shopName.orEmpty(),
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        "Give each person access to the work they need. Permissions apply only to this shop.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "When subscription billing is enabled, each staff member needs a separate plan for this shop. Save their details first, then pay or renew. Payment does not change the permissions you select.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Both branches push the same SubscriptionsScreen for prefs.businessId; only the button style
    // and size differ.
    if (mobile) {
        OutlinedButton(onClick = {
            navigator.push(SubscriptionsScreen(prefs.businessId))
        }, modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp), shape = MobileDesign.controlShape) { Text("Staff Subscription") }
    } else {
        TextButton(onClick = {
            navigator.push(SubscriptionsScreen(prefs.businessId))
        }) { Text("Staff Subscription") }
    }
    Spacer(Modifier.height(16.dp))
    // Clearing editing before raising editor marks the request as a new member, not an edit of an
    // existing StaffAccess. The button is enabled only when loading is false and error is null, so
    // a failed load with loading false still blocks adding.
    Button(onClick = { editing.value = null; editor.value = true }, enabled = !loading.value && error.value == null, modifier = Modifier.fillMaxWidth().then(if (mobile) Modifier.heightIn(min = 52.dp) else Modifier), shape = if (mobile) MobileDesign.controlShape else ButtonDefaults.shape) {
        Text("Add Staff Member")
    }
}
