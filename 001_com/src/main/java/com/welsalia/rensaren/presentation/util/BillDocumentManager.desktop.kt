/*
 * Keeps one BillDocumentManager per composition and reuses it on recomposition.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberBillDocumentManager(): BillDocumentManager = remember { BillDocumentManager() }
