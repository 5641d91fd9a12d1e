/*
 * Renders an OK text button that closes the approval dialog by setting the shared
 * showApprovalDialog state to false.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ApprovalDismissButton(
    private val showApprovalDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember keeps one click lambda across recompositions.
        TextButton(onClick = remember { { showApprovalDialog.value = false } }) { Text("OK") }
    }
}
