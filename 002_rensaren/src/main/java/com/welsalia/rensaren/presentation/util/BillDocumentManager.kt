/*
 * Renders a bill payload to a PDF and reports the outcome as a BillDocumentResult holding either a
 * message or an error. Both public suspend functions switch to the IO dispatcher, choose a file,
 * and call generatePdf. generatePdf builds an HTML page with buildHtml and passes it to the
 * openhtmltopdf renderer. downloadBillPdf keeps the file in the home Downloads folder, while
 * openBillPdf writes a temporary file and hands it to the desktop browse action.
 */
package com.welsalia.rensaren.presentation.util

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no fields, so a single instance can serve any number of calls.
 */
class BillDocumentManager {

    /**
     * Writes Downloads/<billNumber>.pdf under the user's home, replacing any file of that name. A
     * missing folder or any other failure comes back as error instead of being thrown.
     */
    suspend fun downloadBillPdf(payload: BillDocumentPayload): BillDocumentResult = withContext(Dispatchers.IO) {
        try {
            val file = File(System.getProperty("user.home"), "Downloads/${payload.billNumber}.pdf")
            generatePdf(payload, file)
            BillDocumentResult(message = "Bill downloaded to ${file.absolutePath}")
        } catch (ex: Exception) {
            BillDocumentResult(error = "Unable to download bill: ${ex.message}")
        }
    }

    /**
     * When browsing is unsupported, the PDF still exists and its path is returned in the error
     * text, not the message.
     */
    suspend fun openBillPdf(payload: BillDocumentPayload): BillDocumentResult = withContext(Dispatchers.IO) {
        try {
            // The bill_ prefix always meets the three-character minimum that createTempFile
            // imposes on prefixes.
            val file = File.createTempFile("bill_${payload.billNumber}", ".pdf")
            generatePdf(payload, file)
            // Both checks are needed: getDesktop throws on platforms without desktop support, and
            // browse throws if BROWSE is unavailable.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(file.toURI())
                BillDocumentResult(message = "Bill PDF opened in PDF viewer.")
            } else {
                BillDocumentResult(
                    error = "Desktop browsing not supported. Saved to ${file.absolutePath}"
                )
            }
        } catch (ex: Exception) {
            BillDocumentResult(error = "Unable to open bill: ${ex.message}")
        }
    }

    /**
     * Overwrites the target file, and use closes the stream even if rendering throws, leaving the
     * exception to the caller's catch.
     */
    private fun generatePdf(payload: BillDocumentPayload, file: File) {
        val html = buildHtml(payload)
        FileOutputStream(file).use { os ->
            val builder = PdfRendererBuilder()
            builder.useFastMode()
            // With a null base URI, relative resource links cannot resolve, so all styling is
            // inline CSS.
            builder.withHtmlContent(html, null)
            builder.toStream(os)
            // run performs the rendering and must come after the content and output stream are
            // set.
            builder.run()
        }
    }

    // Escapes markup characters so user-entered text cannot break the generated document.
    private fun escapeHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

    private fun buildHtml(payload: BillDocumentPayload): String {
        // escapeHtml replaces the ampersand first, so ampersands in the entities it inserts
        // afterwards are not escaped twice.
        val shopName = escapeHtml(payload.shopName)
        val shopAddress = escapeHtml(payload.shopAddress)
        // A null GST number or date prints as a dash, a null customer as Cash, and a null phone as
        // an empty paragraph.
        val shopGstNumber = escapeHtml(payload.shopGstNumber ?: "-")
        val billNumber = escapeHtml(payload.billNumber)
        val createdAt = escapeHtml(payload.createdAt ?: "-")
        val customerName = escapeHtml(payload.customerName ?: "Cash")
        val customerPhone = escapeHtml(payload.customerPhone ?: "")

        // Serial numbers are one-based: index 0 prints as 1. Amounts use Kotlin's default Double
        // text, so 100.0 prints as 100.0, unrounded.
        val rows = payload.lines.mapIndexed { i, line ->
            "<tr><td>${i+1}</td><td>${escapeHtml(line.name)}</td><td>${line.quantity}</td><td>${line.unitMrp}</td><td>${line.lineTotal}</td></tr>"
        }

        // trimIndent works on the finished string, so with two or more rows the joined rows begin
        // at column zero and no indentation is removed.
        return """
            <!DOCTYPE html>
            <html><head><style>
            body { font-family: sans-serif; padding: 20px; font-size: 12px; }
            table { width: 100%; border-collapse: collapse; margin-top: 20px; }
            th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }
            th { background-color: #f2f2f2; }
            .header { border-bottom: 2px solid #000; padding-bottom: 10px; }
            .totals { margin-top: 20px; text-align: right; }
            </style></head><body>
            <div class="header">
                <h2>$shopName</h2>
                <p>$shopAddress</p>
                <p>GSTIN: $shopGstNumber</p>
                <hr/>
                <h3>Invoice: $billNumber</h3>
                <p>Date: $createdAt</p>
            </div>
            <div>
                <h4>Bill To:</h4>
                <p>$customerName</p>
                <p>$customerPhone</p>
            </div>
            <table><tr><th>Sl</th><th>Description</th><th>Qty</th><th>Rate</th><th>Amount</th></tr>
            ${rows.joinToString("\n")}
            </table>
            <div class="totals">
                <p>Subtotal: ${payload.subtotal}</p>
                <p>GST Total: ${payload.gstTotal}</p>
                <h3>Total: ${payload.total}</h3>
                <p>Paid: ${payload.paidAmount} | Credit: ${payload.creditAmount}</p>
            </div>
            </body></html>
        """.trimIndent()
    }
}
