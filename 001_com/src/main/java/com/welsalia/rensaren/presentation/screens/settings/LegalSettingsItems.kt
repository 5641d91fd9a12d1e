/*
 * Builds three legal rows in the settings list: terms, privacy and disclaimer. Each row pushes a
 * PolicyScreen with its matching PolicyType when tapped. Rows and dividers come from
 * SettingsScreen helpers and are emitted into the caller's ColumnScope, so the order written here
 * is the order on screen.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

internal class LegalSettingsItems(
    private val screen: SettingsScreen,
    private val navigator: Navigator
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The remember call is keyed on navigator, so each row keeps one click lambda per
        // navigator instance instead of making a new one on every recomposition.
        screen.SettingsItem(
            icon = Icons.Default.Description,
            iconTint = MaterialTheme.colorScheme.primary,
            title = "Terms & Conditions",
            subtitle = "Rules governing platform use",
            onClick = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.TERMS)) } }
        )
        // A GroupDivider goes only between rows, never after the last one, so the group ends
        // cleanly at the disclaimer row.
        screen.GroupDivider()
        screen.SettingsItem(
            icon = Icons.Default.PrivacyTip,
            iconTint = MaterialTheme.colorScheme.secondary,
            title = "Privacy Policy",
            subtitle = "How we handle your data",
            onClick = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.PRIVACY)) } }
        )
        screen.GroupDivider()
        // The tertiary tint gives the third row a colour different from the primary and secondary
        // tints of the two rows above it.
        screen.SettingsItem(
            icon = Icons.Default.Shield,
            iconTint = MaterialTheme.colorScheme.tertiary,
            title = "Disclaimer",
            subtitle = "Platform liability & responsibilities",
            onClick = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.DISCLAIMER)) } }
        )
    }
}
