/*
 * Shows a "Done" text button that clears the view model's error, on non-mobile layouts only; on
 * mobile nothing is drawn.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LoginDesktopAction(
    mobile: Boolean,
    viewModel: LoginViewModel,
) {
    if (!mobile) {
        TextButton(
            onClick = { viewModel.clearError() },
        ) {
            Text("Done")
        }
    }
}
