/*
 * Wraps the forgot-password card body in a full-width Material 3 card tinted with the theme's
 * secondary container color.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * As an extension on AnimatedVisibilityScope, it can only be called from inside an
 * AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.ForgotPasswordStage(
    mobile: Boolean,
    uiState: State<ForgotPasswordUiState>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        ForgotPasswordCardBody(mobile = mobile, uiState = uiState)
    }
}
