/*
 * Does either job on BillDetailScreen: download true saves the PDF and false opens it. Both paths
 * write the result's message and error into state held by the caller.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillDocumentPayload

internal suspend fun BillDetailScreen.downloadOrOpenBillPdf(
    download: Boolean,
    documentManager: BillDocumentManager,
    payload: BillDocumentPayload,
    actionMessage: MutableState<String?>,
    actionError: MutableState<String?>,
    exporting: MutableState<Boolean>
) {
    try {
        val result = if (download) documentManager.downloadBillPdf(payload) else documentManager.openBillPdf(payload)
        actionMessage.value = result.message
        actionError.value = result.error
    } finally {
        // This runs in finally, so a thrown exception still ends the exporting state.
        exporting.value = false
    }
}
