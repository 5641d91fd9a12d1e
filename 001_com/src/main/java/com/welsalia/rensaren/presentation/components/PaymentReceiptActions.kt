/*
 * Offers Share and Save buttons that turn one customer ledger entry into a PDF payment receipt,
 * optionally with its attached photos. Either button calls the local export function, which
 * snapshots shop details from prefs into a payload. A coroutine then loads each photo from the
 * repository, renders the PDF and passes the bytes to the file manager. Per-entry state
 * (exporting, progress, error, message) drives the status lines below the buttons, and
 * onBusyChange reports true at start and false when the run ends.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.util.PaymentReceiptPayload
import com.welsalia.rensaren.presentation.util.rememberReportFileManager
import com.welsalia.rensaren.presentation.util.renderPaymentReceiptPdf
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun PaymentReceiptActions(
    customer: CustomerModel,
    entry: CustomerLedgerEntryModel,
    repository: BusinessRepository,
    enabled: Boolean = true,
    onBusyChange: (Boolean) -> Unit = {},
) {
    val files = rememberReportFileManager()
    val prefs = koinInject<SharedPrefs>()
    // Either permission is enough; with neither, nothing is drawn.
    if (!prefs.can("entries.view") && !prefs.can("reports.export")) return
    val scope = rememberCoroutineScope()
    // Keyed on entry.id, so a different entry starts fresh; it defaults to on only when photos
    // exist, and unlike the other state it survives recreation.
    var includePhotos by rememberSaveable(entry.id) { mutableStateOf(entry.photos.isNotEmpty()) }
    var exporting by remember(entry.id) { mutableStateOf(false) }
    var progress by remember(entry.id) { mutableStateOf("") }
    var error by remember(entry.id) { mutableStateOf<String?>(null) }
    var message by remember(entry.id) { mutableStateOf<String?>(null) }
    fun export(share: Boolean) {
        // Blocks a second run while one is active and any run while the caller has disabled the
        // actions.
        if (exporting || !enabled) return
        onBusyChange(true)
        exporting = true
        error = null
        message = null
        // The checkbox value at tap time decides the whole run.
        val includeAttachments = includePhotos
        // The shop name falls back to "RensaRen" when prefs has none; photos are added later with
        // copy.
        val basePayload = PaymentReceiptPayload(
            customer = customer,
            entry = entry,
            shopName = prefs.shopName ?: "RensaRen",
            shopAddress = prefs.shopAddress,
            shopGstNumber = prefs.shopGstNumber,
            ownerPhone = prefs.userPhone,
        )
        scope.launch {
            try {
                val photos = mutableListOf<ByteArray>()
                if (includeAttachments) {
                    entry.photos.forEachIndexed { index, photo ->
                        progress = "Loading photo ${index + 1} of ${entry.photos.size}…"
                        // Photos load one at a time, in entry order. Any failure throws and aborts
                        // the whole export: for example, if the second of three fails, the catch
                        // below shows "Photo 2 could not be loaded…".
                        when (val result = repository.getLedgerPhoto(customer.id, entry.id, photo.id)) {
                            is Result.Success -> photos += result.data
                            is Result.Error -> throw IllegalStateException(
                                "Photo ${index + 1} could not be loaded. Retry, or turn off Include photos to export without attachments."
                            )
                            else -> throw IllegalStateException("Unable to load attached photo. Please retry.")
                        }
                    }
                }
                progress = "Preparing PDF…"
                val payload = basePayload.copy(photos = photos)
                val bytes = renderPaymentReceiptPdf(payload)
                progress = if (share) "Opening share / PDF app…" else "Choose where to save…"
                val savedLocation = files.save(
                    bytes = bytes,
                    name = payload.fileName,
                    mime = "application/pdf",
                    share = share,
                    label = payload.title,
                )
                // A null result from save counts as the user cancelling; otherwise the returned
                // location is shown.
                message = savedLocation ?: "Save cancelled."
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not shown as an error; finally still runs.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Unable to create PDF. Please retry."
            } finally {
                // Runs after success, error or cancellation, so buttons re-enable and the parent's
                // busy flag is always cleared.
                exporting = false
                onBusyChange(false)
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(10.dp)) {
            // Both buttons are disabled while a run is active, matching the guard in export.
            Button({ export(true) }, Modifier.weight(1f).heightIn(min=48.dp), enabled=enabled && !exporting) { Text("Share") }
            OutlinedButton({ export(false) }, Modifier.weight(1f).heightIn(min=48.dp), enabled=enabled && !exporting) { Text("Save") }
        }
        // Shown only when the entry has photos; toggling clears the previous result text.
        if(entry.photos.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(includePhotos, { includePhotos = it; error = null; message = null }, enabled = enabled && !exporting) ; Text("Include attached photos (${entry.photos.size})", style = MaterialTheme.typography.bodyMedium) }
        Text("Payment record with customer details and balance after this entry. Share opens your device's share sheet or PDF viewer.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Progress text is shown only during a run, and the loop above updates it per photo.
        if(exporting){InlineLoadingIndicator(Modifier.fillMaxWidth()); Text(progress, style=MaterialTheme.typography.bodySmall)}
        error?.let{Text(it,color=MaterialTheme.colorScheme.error,style=MaterialTheme.typography.bodySmall)}
        message?.let{Text(it,color=MaterialTheme.colorScheme.primary,style=MaterialTheme.typography.bodySmall)}
    }
}
