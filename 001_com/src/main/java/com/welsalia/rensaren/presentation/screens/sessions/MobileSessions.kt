/*
 * Lays out the signed-in devices screen for narrow windows, entirely from the SessionsUiState it
 * is given. Every action goes back up through callbacks: Refresh, Add device slots, Back, and the
 * log-out button of each non-current device, which passes that session's _id. A single header item
 * holds the device count, the error banner, the buttons and the empty state, and the session cards
 * follow it in the same LazyColumn. A loading overlay covers the whole screen while the session
 * list or a purchase is in progress.
 */
package com.welsalia.rensaren.presentation.screens.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * Mobile layout of the sessions screen: the signed-in devices, each other device with a log-out
 * button, and the add-slots action. The purchase dialog is owned by SessionsScreen.
 */
@Composable
fun MobileSessions(
    uiState: SessionsUiState,
    onBack: () -> Unit,
    onAddSession: () -> Unit,
    onRefresh: () -> Unit,
    onSelectSession: (String) -> Unit,
) {
    // The outer Box lets LoadingOverlay draw on top of the Scaffold rather than inside its
    // content.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(topBar = { AppTopBar("Signed-in devices", onBack) }) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header is one lazy item, so the count, buttons and empty state scroll
                // together with the cards.
                item {
                    // widthIn(max = 560.dp) caps the width on wide windows, and the LazyColumn's
                    // CenterHorizontally alignment centres the capped column.
                    Column(
                        modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(MobileDesign.pagePadding),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // With 2 sessions and maxDevices 3 this reads "2 of 3 devices signed in".
                        Text(
                            "${uiState.sessions.size} of ${uiState.maxDevices} devices signed in",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // A loading error takes precedence, and purchaseError is passed only when
                        // error is null.
                        ErrorBanner(message = uiState.error ?: uiState.purchaseError)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // weight(1f) on both buttons splits the row into equal halves.
                            SecondaryButton(text = "Refresh", onClick = onRefresh, modifier = Modifier.weight(1f))
                            PrimaryButton(text = "Add device slots", onClick = onAddSession, modifier = Modifier.weight(1f))
                        }
                        // The empty state appears only after loading has finished without an
                        // error, so an empty list during a load or after a failure does not claim
                        // there are no devices.
                        if (uiState.sessions.isEmpty() && !uiState.isLoading && uiState.error == null) {
                            EmptyState(
                                title = "No signed-in devices",
                                subtitle = "Devices appear here once they sign in.",
                                icon = Icons.Default.Devices,
                            )
                        }
                    }
                }
                // Keying by _id keeps each card tied to its session when the list is reloaded or
                // reordered.
                items(uiState.sessions, key = { it._id }) { session ->
                    Box(Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = MobileDesign.pagePadding)) {
                        AppSurfaceCard {
                            Text(session.deviceName, style = MaterialTheme.typography.titleSmall)
                            Text(session.deviceDetails, style = MaterialTheme.typography.bodySmall)
                            Text("Last active: ${session.lastActive}", style = MaterialTheme.typography.bodySmall)
                            // The current device cannot log itself out here.
                            if (session.isCurrentSession) {
                                Text("This device", color = MaterialTheme.colorScheme.primary)
                            } else {
                                // Only the session id goes up, and the caller decides what logging
                                // out involves.
                                SecondaryButton(text = "Log out this device", onClick = { onSelectSession(session._id) })
                            }
                        }
                    }
                }
            }
        }
        // The overlay stays up for either the session load or a slot purchase.
        LoadingOverlay(uiState.isLoading || uiState.isPurchaseLoading)
    }
}
