/*
 * Builds the logout row. The row does not sign out itself: tapping it only sets the shared
 * showLogoutDialog state to true. Whoever owns that state then shows the dialog and does the
 * actual logout.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LogoutSettingsItem(
    private val screen: SettingsScreen,
    private val showLogoutDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The error colour sets this row apart from the other rows. showDivider = false turns off
        // the item's own divider beneath it.
        screen.SettingsItem(
            icon = Icons.Default.Logout,
            iconTint = MaterialTheme.colorScheme.error,
            title = "Logout",
            subtitle = "Sign out from this device",
            onClick = remember { { showLogoutDialog.value = true } },
            showDivider = false
        )
    }
}
