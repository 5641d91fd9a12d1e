/*
 * Builds the two "about" rows of the settings list: an app-info row and a contact row. Each row is
 * drawn through SettingsScreen.SettingsItem, with a GroupDivider between them. Tapping a row
 * pushes a PolicyScreen for PolicyType.ABOUT or PolicyType.CONTACT onto the Voyager navigator. The
 * rows are emitted into the caller's ColumnScope, so they appear in the order written here.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

internal class AboutSettingsItems(
    private val screen: SettingsScreen,
    private val navigator: Navigator
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The click lambda is remembered with navigator as its key, so recompositions reuse the
        // same lambda until a different navigator is passed in.
        screen.SettingsItem(
            icon = Icons.Default.Info,
            iconTint = MaterialTheme.colorScheme.primary,
            title = "About RensaRen",
            subtitle = "App info, mission & technology",
            onClick = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.ABOUT)) } }
        )
        screen.GroupDivider()
        // The support address is static subtitle text; tapping the row opens the contact policy
        // page.
        screen.SettingsItem(
            icon = Icons.Default.ContactSupport,
            iconTint = MaterialTheme.colorScheme.secondary,
            title = "Contact & Support",
            subtitle = "support@shop.example",
            onClick = remember(navigator) { { navigator.push(PolicyScreen(PolicyType.CONTACT)) } }
        )
    }
}
