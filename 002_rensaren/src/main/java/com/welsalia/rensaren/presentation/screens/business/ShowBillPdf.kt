package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState
import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillDocumentPayload

// Opens the bill PDF and reports its outcome through the screen's message and error states.
internal suspend fun showBillPdf(
    billDocumentManager: BillDocumentManager,
    payload: BillDocumentPayload,
    actionMessage: MutableState<String?>,
    actionError: MutableState<String?>
) {
    val result = billDocumentManager.openBillPdf(payload)
    // Both states are replaced on every call, so feedback from an earlier action never outlives
    // this result.
    actionMessage.value = result.message
    actionError.value = result.error
}
