/*
 * Desktop actual that keeps one manager instance across recompositions.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
actual fun rememberOutstandingLedgerDocumentManager(): OutstandingLedgerDocumentManager {
    return remember { OutstandingLedgerDocumentManager() }
}
