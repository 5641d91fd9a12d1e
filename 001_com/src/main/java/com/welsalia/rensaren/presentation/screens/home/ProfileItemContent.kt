/*
 * Shows the profile section of a lazy list as one surface card. It has a header with the account
 * type, an account summary row, tappable rows for subscriptions and policy pages, a log-out button
 * and two faint footer lines. Data flows one way: the stored account values are read from
 * SharedPrefs on each composition, and each tap is handed unchanged to its matching callback.
 * Navigation and logout handling therefore stay with the caller. As an extension on LazyItemScope,
 * it can only be called from inside a lazy list item block.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.util.SharedPrefs

@Composable
internal fun LazyItemScope.ProfileItemContent(
    sharedPrefs: SharedPrefs,
    onSubscriptionsClick: () -> Unit,
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onDisclaimerClick: () -> Unit,
    onAboutClick: () -> Unit,
    onSupportClick: () -> Unit,
    onLogout: () -> Unit
) {
    AppSurfaceCard {
        // The subtitle depends only on isBusinessOwner; when that is false the card shows "Shop
        // owner account"'s alternative, "Staff account".
        AppSectionHeader(
            title = "Profile",
            subtitle = if (sharedPrefs.isBusinessOwner) "Shop owner account" else "Staff account"
        )
        // Gaps are 14dp under the header, 10dp around the account and subscription rows, and 8dp
        // between the policy rows.
        Spacer(modifier = Modifier.height(14.dp))
        // Each stored value has its own fallback when null: a missing name shows "Account" and a
        // missing phone gives an empty trailing string. This row passes no onClick, unlike the
        // rows below it.
        AppListRow(
            title = sharedPrefs.accountName ?: "Account",
            subtitle = sharedPrefs.shopName ?: "RensaRen",
            trailing = sharedPrefs.accountPhone ?: "",
            leadingIcon = Icons.Default.AccountCircle
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The subscriptions row and each row after it forward their tap straight to a callback,
        // with no arguments and no local handling.
        AppListRow(
            title = "Subscriptions",
            subtitle = "Business and staff plans \u00b7 Pay or renew",
            leadingIcon = Icons.Default.CardMembership,
            onClick = onSubscriptionsClick
        )
        Spacer(modifier = Modifier.height(10.dp))
        AppListRow(
            title = "Terms & Conditions",
            subtitle = "Platform usage rules",
            leadingIcon = Icons.Default.Description,
            onClick = onTermsClick
        )
        Spacer(modifier = Modifier.height(8.dp))
        AppListRow(
            title = "Privacy Policy",
            subtitle = "How your data is handled",
            leadingIcon = Icons.Default.PrivacyTip,
            onClick = onPrivacyClick
        )
        Spacer(modifier = Modifier.height(8.dp))
        AppListRow(
            title = "Disclaimer",
            subtitle = "Legal responsibilities and limits",
            leadingIcon = Icons.Default.Shield,
            onClick = onDisclaimerClick
        )
        Spacer(modifier = Modifier.height(8.dp))
        AppListRow(
            title = "About RensaRen",
            subtitle = "Product and company information",
            leadingIcon = Icons.Default.Info,
            onClick = onAboutClick
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The subtitle is a fixed literal and is not read from SharedPrefs.
        AppListRow(
            title = "Contact & Support",
            subtitle = "support@storefront.example",
            leadingIcon = Icons.Default.ContactSupport,
            onClick = onSupportClick
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The error-container colours set logout apart from the list rows. onLogout runs directly,
        // so any clearing of stored account data must happen in the caller.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.error
            )
        ) {
            Text("Log out")
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The version is a hard-coded literal and is not taken from the build. The alpha of 0.55
        // here against 0.45 on the next line makes the second footer line slightly fainter.
        Text(
            text = "RensaRen v1.0.0",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = "Developed and provided by Northwind Labs",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
