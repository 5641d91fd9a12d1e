/*
 * Builds the profile and settings section as a composable ColumnScope lambda. It shows an account
 * row filled from SharedPrefs, five tappable rows for legal, about and support pages, a logout
 * button and two faded footer lines. The class keeps no state of its own: every tap is forwarded
 * to the matching constructor callback, so navigation and logout behaviour are decided by whoever
 * creates it. Profile values are read from SharedPrefs while composing.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.util.SharedPrefs

internal class ProfileSettingsContent(
    private val sharedPrefs: SharedPrefs,
    private val onTermsClick: () -> Unit,
    private val onPrivacyClick: () -> Unit,
    private val onDisclaimerClick: () -> Unit,
    private val onAboutClick: () -> Unit,
    private val onSupportClick: () -> Unit,
    private val onLogout: () -> Unit
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        AppSectionHeader(title = "Profile", subtitle = "Store owner account")
        Spacer(modifier = Modifier.height(14.dp))
        // Null stored values fall back to defaults: a missing user name shows "Shop Owner", a
        // missing shop name shows a fixed app label, and a missing phone leaves the trailing text
        // empty.
        AppListRow(
            title = sharedPrefs.getUserName() ?: "Shop Owner",
            subtitle = sharedPrefs.getShopName() ?: "RensaRen",
            trailing = sharedPrefs.getUserPhone() ?: "",
            leadingIcon = Icons.Default.AccountCircle
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Each link row has the same shape: an icon, a title, a short subtitle and a click passed
        // unchanged to its own callback.
        AppListRow(
            title = "Terms & Conditions",
            subtitle = "Platform usage rules",
            leadingIcon = Icons.Default.Description,
            onClick = onTermsClick
        )
        // The link rows are separated by 8 dp, while 10 dp sits before the first link and before
        // the logout button.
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
        // The subtitle is plain text; what contacting support actually does is decided entirely by
        // onSupportClick.
        AppListRow(
            title = "Contact & Support",
            subtitle = "support@helpdesk.example",
            leadingIcon = Icons.Default.ContactSupport,
            onClick = onSupportClick
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Error-container colours set logout apart from the neutral rows. The button only calls
        // onLogout, and this composable clears nothing itself.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.error
            )
        ) {
            Text("Logout")
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The footer alphas of 0.55 and then 0.45 on onSurfaceVariant make the second line fainter
        // than the first.
        Text(
            text = "RensaRen v1.0.0",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = "Developed and provided by Acme Apps",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
