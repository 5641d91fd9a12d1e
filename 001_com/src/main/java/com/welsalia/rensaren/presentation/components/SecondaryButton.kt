/*
 * The outlined counterpart of DukanButton, with the same loading, minimum height and shape rules.
 * The shared ButtonLabel draws the spinner or icon and then the text.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * Outlined button for actions beside or below a PrimaryButton.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: ImageVector? = null,
    minHeight: Dp = MobileDesign.minimumTouchTarget,
) {
    // isLoading overrides enabled, so the button is disabled while busy. In the mobile design it
    // uses MobileDesign.controlShape, otherwise the Material outlined shape.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = minHeight),
        enabled = enabled && !isLoading,
        shape = if (LocalMobileDesign.current) MobileDesign.controlShape else ButtonDefaults.outlinedShape,
    ) {
        ButtonLabel(text, isLoading, icon)
    }
}
