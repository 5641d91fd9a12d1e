package com.welsalia.rensaren.presentation.components

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Indeterminate progress bar shown inside content, under the control that is busy.
 */
@Composable
fun InlineLoadingIndicator(modifier: Modifier = Modifier) {
    LinearProgressIndicator(modifier = modifier)
}
