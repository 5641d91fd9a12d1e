/*
 * Shows the settings page as a Voyager Screen whose items are built by helper classes that receive
 * this screen and the navigator. Each of the legal, about and logout groups is drawn in its own
 * card. The logout item and the confirmation dialog share one boolean state: the item sets it to
 * true to open the dialog, and the dialog clears it. Confirming calls AuthRepository.logout in a
 * coroutine. SettingsItem and GroupDivider are the shared row and separator for those groups.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Settings page: legal pages, about/contact and logout. Logging out clears the session, and App
 * then starts again on the login screen.
 */
class SettingsScreen : Screen {

    /**
     * Builds the scaffold, the three cards and, when requested, the logout confirmation.
     */
    @Composable
    override fun Content() {
        // currentOrThrow requires that this screen be shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // The repository comes from the Koin graph, so a module must provide an AuthRepository.
        val authRepository = koinInject<AuthRepository>()
        // The scope belongs to this composition, so a logout still running is cancelled if the
        // screen leaves composition.
        val scope = rememberCoroutineScope()
        // This one flag is passed to the logout item and read by the dialog below, which is how
        // the two communicate.
        val showLogoutDialog = remember { mutableStateOf(false) }

        // SettingsTopBarContent is constructed with the navigator and then invoked at once to draw
        // the bar.
        Scaffold(topBar = { SettingsTopBarContent(navigator)() }) { innerPadding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Each group object is created with this screen and the navigator and invoked
                // inside its card's content lambda.
                AppSurfaceCard { with(LegalSettingsItems(this@SettingsScreen, navigator)) { invoke() } }
                AppSurfaceCard { with(AboutSettingsItems(this@SettingsScreen, navigator)) { invoke() } }
                AppSurfaceCard { with(LogoutSettingsItem(this@SettingsScreen, showLogoutDialog)) { invoke() } }
            }
        }

        // The dialog is composed only while the flag is set. Each of its buttons and its dismiss
        // request clear the flag.
        if (showLogoutDialog.value) {
            // On confirm the dialog closes first, and only then is logout launched, so it cannot
            // be confirmed a second time while logout runs.
            AlertDialog(
                onDismissRequest = { showLogoutDialog.value = false },
                title = { Text("Logout") },
                text = { Text("Sign out from this device?") },
                confirmButton = {
                    TextButton(onClick = {
                        showLogoutDialog.value = false
                        scope.launch { authRepository.logout() }
                    }) { Text("Logout", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = {
                    TextButton(onClick = { showLogoutDialog.value = false }) { Text("Cancel") }
                }
            )
        }
    }

    /**
     * One row; showDivider adds the trailing chevron of rows that open another page.
     */
    @Composable
    internal fun SettingsItem(
        icon: ImageVector,
        iconTint: Color,
        title: String,
        subtitle: String,
        onClick: () -> Unit,
        showDivider: Boolean = true
    ) {
        // clickable comes before the padding, so the clickable area includes the vertical padding.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description is null because the title text beside the icon carries the
            // meaning.
            Icon(icon, null, Modifier.size(24.dp), iconTint)
            Spacer(Modifier.width(16.dp))
            // weight(1f) lets the texts take the remaining width, which pushes the chevron to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (showDivider) {
                Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    /**
     * A thin line in outlineVariant that separates rows inside a group.
     */
    @Composable
    internal fun GroupDivider() {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
