/*
 * Shows the signed-in device sessions, lets the user log out other devices, and opens a dialog to
 * buy more session slots. A Koin-provided SessionsViewModel holds all session and purchase state;
 * the screen collects its uiState flow and sends every user action back through view model calls.
 * The only state kept locally is whether the purchase dialog is open. On mobile the whole layout
 * is handed to MobileSessions; otherwise a Scaffold with a card list is drawn, with a loading
 * overlay on top.
 */
package com.welsalia.rensaren.presentation.screens.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

class SessionsScreen(private val tempToken: String? = null) : Screen {
    @Composable
    override fun Content() {
        val mobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        // Koin builds the view model with tempToken as its parameter, so the screen can be opened
        // with or without a temporary token; null is the default.
        val viewModel: SessionsViewModel = koinInject { parametersOf(tempToken) }
        val uiState by viewModel.uiState.collectAsState()
        // remember keeps the dialog flag across recompositions, but the flag lives only in this
        // composition, not in the view model.
        var showPurchaseDialog by remember { mutableStateOf(false) }

        // The dialog inputs are read from uiState on each recomposition, so the open dialog
        // follows changes to the price, pending order, loading flag and error.
        if (showPurchaseDialog) {
            val addonPrice = uiState.addonPrice
            val pendingOrder = uiState.pendingRazorpayOrder
            val isPurchaseLoading = uiState.isPurchaseLoading
            val purchaseError = uiState.purchaseError

            // On payment success the dialog is closed before the order, payment and signature ids
            // reach the view model. On payment failure only the purchase state is cleared and the
            // dialog stays open.
            PurchaseAddonDialog(
                addonPrice = addonPrice,
                pendingOrder = pendingOrder,
                isLoading = isPurchaseLoading,
                onDismiss = {
                    showPurchaseDialog = false
                    viewModel.clearPurchaseState()
                },
                onPurchase = { quantity -> viewModel.purchaseAddon(quantity) },
                onPaymentSuccess = { orderId, paymentId, signature ->
                    showPurchaseDialog = false
                    viewModel.onPaymentSuccess(orderId, paymentId, signature)
                },
                onPaymentFailed = { _, _ ->
                    viewModel.clearPurchaseState()
                },
                purchaseError = purchaseError
            )
        }

        val purchaseSuccess = uiState.purchaseSuccess
        // The effect restarts only when purchaseSuccess changes value. The `== true` check means a
        // false or null value does nothing, and clearPurchaseState runs once per success.
        LaunchedEffect(purchaseSuccess) {
            if (uiState.purchaseSuccess == true) {
                viewModel.clearPurchaseState()
            }
        }

        // On mobile, MobileSessions gets the refresh and session-selection callbacks wired
        // directly to fetchSessions and terminateSession. The early return stops the Scaffold
        // below from also being composed.
        if (mobile) {
            MobileSessions(
                uiState = uiState,
                onBack = { navigator.pop() },
                onAddSession = { showPurchaseDialog = true },
                onRefresh = viewModel::fetchSessions,
                onSelectSession = viewModel::terminateSession,
            )
            return
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Scaffold(
                topBar = { AppTopBar("Session Slots", navigator::pop) },
                content = { padding ->
                    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // For example, two sessions with maxDevices of 3 reads "2/3 sessions
                        // currently logged in".
                        Text("${uiState.sessions.size}/${uiState.maxDevices} sessions currently logged in", style = MaterialTheme.typography.titleMedium)
                        // The general error and the purchase error are separate fields, so both
                        // can show at once, one under the other.
                        uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        uiState.purchaseError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        OutlinedButton(onClick = { showPurchaseDialog = true }) { Text("Add More Slots") }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Rows are keyed by session _id, so when a terminated session leaves
                            // the list the remaining cards keep their own state. Compose requires
                            // these keys to be unique within the list.
                            items(uiState.sessions, key = { it._id }) { session ->
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(session.deviceName, style = MaterialTheme.typography.titleSmall)
                                        Text(session.deviceDetails, style = MaterialTheme.typography.bodySmall)
                                        Text("Last seen: ${session.lastActive}", style = MaterialTheme.typography.bodySmall)
                                        // The current session gets no log-out button, so
                                        // terminateSession is only offered for other sessions.
                                        if (session.isCurrentSession) {
                                            Text("Current session", color = MaterialTheme.colorScheme.primary)
                                        } else {
                                            OutlinedButton(onClick = {
                                                viewModel.terminateSession(session._id)
                                            }) { Text("Log out this device") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
            )
            // The overlay is drawn after the Scaffold in the same Box, so it sits above it. It
            // shows while sessions load or while a purchase is in progress.
            LoadingOverlay(uiState.isLoading || uiState.isPurchaseLoading)
        }
    }
}
