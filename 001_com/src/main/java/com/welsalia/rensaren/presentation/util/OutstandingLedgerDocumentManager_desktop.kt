/*
 * Gives each composition position one OutstandingLedgerDocumentManager, kept across recompositions
 * by remember.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberOutstandingLedgerDocumentManager(): OutstandingLedgerDocumentManager {
    return remember { OutstandingLedgerDocumentManager() }
}
