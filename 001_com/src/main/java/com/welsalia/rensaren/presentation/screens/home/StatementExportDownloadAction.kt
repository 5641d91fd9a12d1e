/*
 * Wraps a download callback in an outlined button that uses the shared control shape; the caller
 * sizes and places it through the passed modifier.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.theme.MobileDesign

internal class StatementExportDownloadAction(
    private val onDownload: () -> Unit,
    private val enabled: Boolean
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // When enabled is false, clicks never reach onDownload; the 48dp minimum height is chained
        // after the caller's modifier.
        OutlinedButton(
            onClick = onDownload,
            enabled = enabled,
            shape = MobileDesign.controlShape,
            modifier = modifier.heightIn(min = 48.dp),
        ) {
            Text("Download")
        }
    }
}
