/*
 * Supplies the desktop rememberBillDocumentManager, keeping one BillDocumentManager across
 * recompositions.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
actual fun rememberBillDocumentManager(): BillDocumentManager = remember { BillDocumentManager() }
