/*
 * Shows the sessions screen as a Voyager screen backed by a Koin-injected SessionsViewModel that
 * is built with the optional tempToken. The UI collects the view model's uiState and recomposes on
 * each emission. A purchase dialog appears only while a local flag is true, and its callbacks send
 * quantities and payment results back to the view model. Purchase outcomes return through uiState,
 * and a change in purchaseSuccess runs handlePurchaseSuccess.
 */
package com.welsalia.rensaren.presentation.screens.sessions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

class SessionsScreen(private val tempToken: String? = null) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // tempToken is passed as a Koin parameter, so the view model's definition receives it when
        // resolved, or null when the screen is opened without one.
        val viewModel = koinInject<SessionsViewModel> {
            parametersOf(tempToken)
        }

        val uiState by viewModel.uiState.collectAsState()
        // The dialog's visibility is held in remember rather than in uiState, so it lives only in
        // this composition and is lost when the screen leaves it.
        var showPurchaseDialog by remember { mutableStateOf(false) }

        if (showPurchaseDialog) {
            // Dismissing the dialog and a payment error both clear the purchase state, while a
            // successful payment closes the dialog before passing the order id, payment id and
            // signature on.
            PurchaseAddonDialog(
                addonPrice = uiState.addonPrice,
                pendingRazorpayOrder = uiState.pendingRazorpayOrder,
                purchaseLoading = uiState.isPurchaseLoading,
                onDismiss = { 
                    showPurchaseDialog = false
                    viewModel.clearPurchaseState()
                },
                onBuy = { qty -> viewModel.purchaseAddon(qty) },
                onPaymentSuccess = { orderId, paymentId, sig ->
                    showPurchaseDialog = false
                    viewModel.onPaymentSuccess(orderId, paymentId, sig)
                },
                onPaymentError = { code, desc -> viewModel.clearPurchaseState() }
            )
        }

        // Reacts whenever the purchase result changes
        LaunchedEffect(uiState.purchaseSuccess) {
            // Keyed on purchaseSuccess, this runs on first composition and again only when that
            // value changes, not on other uiState updates.
            handlePurchaseSuccess(viewModel, uiState)
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Scaffold(
                topBar = { sessionsTopBar(navigator) },
                content = { paddingValues -> 
                    sessionsBody(uiState, viewModel, { showPurchaseDialog = true }, paddingValues)
                }
            )
            // Drawn after the Scaffold inside the Box, the overlay sits on top and covers the
            // screen during either loading phase.
            LoadingOverlay(isLoading = uiState.isLoading || uiState.isPurchaseLoading)
        }
    }
}
