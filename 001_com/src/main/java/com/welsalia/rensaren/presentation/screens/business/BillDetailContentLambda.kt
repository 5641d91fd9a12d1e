/*
 * Renders the body of the bill detail card and starts the PDF export actions. The class holds the
 * bill, its document payload, a coroutine scope, a document manager and four MutableState cells
 * shared with the caller. invoke reads those cells while composing, so any change to them
 * recomposes the card. Each button sets exporting to true and then launches openBillPdfForExport
 * or downloadBillPdfForExport, passing them the message, error and exporting cells. Both buttons
 * are disabled while exporting or deleting is true, or while the bill status is "cancelled".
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.components.ShopLogo
import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillDocumentPayload
import com.welsalia.rensaren.presentation.util.formatDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content of the bill detail screen: header, optional shop logo, status notes and the PDF actions.
internal class BillDetailContentLambda(
    private val payload: BillDocumentPayload,
    private val bill: BillModel,
    private val coroutineScope: CoroutineScope,
    private val documentManager: BillDocumentManager,
    private val exporting: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
    private val actionError: MutableState<String?>
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // The title falls back to "Customer" when there is no name, and the subtitle shows the
    // formatted issue date only when createdAt is non-null.
    AppSectionHeader(payload.customerName ?: "Customer", bill.createdAt?.let { "Issued ${formatDate(it)}" } ?: "Invoice ready for GST-friendly printing")
    Spacer(Modifier.height(12.dp))
    // The logo and its spacer appear only when the seller has a logo URL, and the shop name falls
    // back to "Shop".
    bill.seller?.shopLogoUrl?.let { logo ->
      ShopLogo(bill.seller?.shopName ?: "Shop", logo, size = 56.dp)
      Spacer(Modifier.height(8.dp))
    }
    // This is an exact string match, so a status with different case or spelling shows no warning
    // and leaves the buttons enabled.
    if (bill.status == "cancelled") {
      Text(text = ("Deleted bill · excluded from stock, balance and cash totals"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
    }
    Text(text = ("Invoice ${bill.billNumber} · Owner and customer copies are paginated automatically."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // remember keeps one click lambda until the scope, manager or payload changes. Setting
      // exporting first disables both buttons on the next recomposition, before the launched
      // coroutine runs.
      PrimaryButton(text = "Open / Print PDF", onClick = remember(coroutineScope, documentManager, payload) { {
          exporting.value = true
          coroutineScope.launch { openBillPdfForExport(documentManager, payload, actionMessage, actionError, exporting) }
        } }, modifier = Modifier.weight(1f), enabled = (!exporting.value && !deleting.value && bill.status != "cancelled"), icon = Icons.Default.PictureAsPdf)
      SecondaryButton(text = "Download PDF", onClick = remember(coroutineScope, documentManager, payload) { {
          exporting.value = true
          coroutineScope.launch { downloadBillPdfForExport(documentManager, payload, actionMessage, actionError, exporting) }
        } }, modifier = Modifier.weight(1f), enabled = (!exporting.value && !deleting.value && bill.status != "cancelled"))
    }
    // Copying the value into a local lets isNullOrBlank smart-cast it to String for Text.
    val msg = actionMessage.value
    if (!msg.isNullOrBlank()) {
      Spacer(Modifier.height(10.dp))
      Text(text = msg, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
    // The progress line is shown whenever exporting is true, alongside any message or error.
    if (exporting.value) {
      Text(text = ("Preparing both PDF copies…"), style = MaterialTheme.typography.bodySmall)
    }
    val err = actionError.value
    if (!err.isNullOrBlank()) {
      Spacer(Modifier.height(6.dp))
      Text(text = err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
  }
}
