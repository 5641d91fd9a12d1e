package com.welsalia.rensaren.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The main action of a screen or dialog: a DukanButton under the names its callers use.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    DukanButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = isLoading,
        leadingIcon = icon,
    )
}
