/*
 * Renders the body of a bill detail card: a header built from the bill number and issue date, a
 * short note, and two buttons that start coroutines on the caller's scope to produce the bill PDF
 * through the document manager. Both actions report through the two caller-owned MutableStates,
 * and this composable reads those states below the buttons, so writing them triggers recomposition
 * and shows the feedback text.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillDocumentPayload
import com.welsalia.rensaren.presentation.util.formatDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content.
 */
@Composable
fun ColumnScope.BillDetailCardContent(
    bill: BillModel,
    scope: CoroutineScope,
    documentManager: BillDocumentManager,
    payload: BillDocumentPayload,
    actionMessage: MutableState<String?>,
    actionError: MutableState<String?>
) {
    AppSectionHeader(
        title = bill.billNumber,
        subtitle = bill.createdAt?.let { "Issued ${formatDate(it)}" } ?: "Invoice ready for GST-friendly printing"
    )
    Spacer(Modifier.height(12.dp))
    Text(
        "Professional invoice layout with taxable amount, GST, and totals.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both buttons get weight 1f, so they split the row's width equally.
        PrimaryButton(
            text = "Open / Print PDF",
            onClick = { scope.launch { openBillPdf(documentManager, payload, actionMessage, actionError) } },
            modifier = Modifier.weight(1f),
            icon = Icons.Filled.PictureAsPdf
        )
        SecondaryButton(
            text = "Download PDF",
            onClick = {
                scope.launch {
                    // Each download assigns both values from its result, replacing any message or
                    // error left by an earlier action.
                    val result = documentManager.downloadBillPdf(payload)
                    actionMessage.value = result.message
                    actionError.value = result.error
                }
            },
            modifier = Modifier.weight(1f)
        )
    }
    // A null, empty or whitespace-only value hides this line; orEmpty below only satisfies Text's
    // non-null parameter.
    if (!actionMessage.value.isNullOrBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(
            actionMessage.value.orEmpty(),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Message and error are checked separately, so both can appear at once, with the error below
    // the message.
    if (!actionError.value.isNullOrBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(
            actionError.value.orEmpty(),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
