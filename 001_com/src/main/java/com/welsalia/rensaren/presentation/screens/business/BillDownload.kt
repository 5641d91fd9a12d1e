/*
 * Downloads the bill PDF and writes the result's message and error into state held by the caller,
 * replacing both earlier values.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillDocumentPayload

internal suspend fun downloadBillPdfForExport(
    documentManager: BillDocumentManager,
    payload: BillDocumentPayload,
    actionMessage: MutableState<String?>,
    actionError: MutableState<String?>,
    exporting: MutableState<Boolean>
) {
    try {
        val result = documentManager.downloadBillPdf(payload)
        actionMessage.value = result.message
        actionError.value = result.error
    } finally {
        // This runs even if the download throws, so the exporting flag that disables the bill
        // actions is always released.
        exporting.value = false
    }
}
