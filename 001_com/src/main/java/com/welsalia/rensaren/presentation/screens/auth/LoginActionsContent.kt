/*
 * Shows the login screen's "Manage devices" actions, laid out by the mobile flag: stacked primary
 * and secondary buttons on mobile, one text button otherwise. Each "Manage devices" tap reads the
 * temporary token, clears the view model's error, then opens the sessions screen only if a token
 * exists.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.screens.sessions.SessionsScreen

@Composable
internal fun LoginActionsContent(
    mobile: Boolean,
    uiState: State<LoginUiState>,
    viewModel: LoginViewModel,
    navigator: Navigator,
) {
    if (mobile) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The token is read inside the click lambda, so the value at tap time is used; the
            // button is also disabled while the token is null.
            PrimaryButton(
                text = "Manage devices",
                onClick = {
                    val temporaryToken = uiState.value.temporaryToken
                    viewModel.clearError()
                    if (temporaryToken != null) {
                        navigator.push(SessionsScreen(temporaryToken))
                    }
                },
                enabled = uiState.value.temporaryToken != null,
            )
            // Cancel only clears the error; it neither navigates nor touches the token.
            SecondaryButton(
                text = "Cancel",
                onClick = { viewModel.clearError() },
            )
        }
    } else {
        // Unlike the mobile button, this one is never disabled; with no token, a tap only clears
        // the error.
        TextButton(
            onClick = {
                val temporaryToken = uiState.value.temporaryToken
                viewModel.clearError()
                if (temporaryToken != null) {
                    navigator.push(SessionsScreen(temporaryToken))
                }
            },
        ) { Text("Manage devices") }
    }
}
