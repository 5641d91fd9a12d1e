/*
 * Renders a customer's outstanding-ledger statement to a PDF and reports the outcome as a result
 * that holds either a message or an error. Both public methods pick a target file and call
 * generatePdf, which feeds the markup from buildHtml to the openhtmltopdf renderer. Any exception
 * is turned into an error result. Every payload string placed in the markup goes through
 * escapeHtml first.
 */
package com.welsalia.rensaren.presentation.util

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream

class OutstandingLedgerDocumentManager {
    fun downloadPdf(payload: OutstandingLedgerDocumentPayload): OutstandingLedgerDocumentResult {
        return try {
            // Spaces in the customer name become underscores, so "North Side" gives
            // ~/Downloads/Outstanding_North_Side.pdf. Saving the same customer again overwrites
            // that file.
            val outputFile = File(System.getProperty("user.home"), "Downloads/Outstanding_${payload.customerName.replace(" ", "_")}.pdf")
            generatePdf(payload, outputFile)
            OutstandingLedgerDocumentResult(message = "Statement downloaded to ${outputFile.absolutePath}")
        } catch (e: Exception) {
            // Any failure, such as a target that cannot be written, is returned as an error rather
            // than thrown.
            OutstandingLedgerDocumentResult(error = "Unable to download statement: ${e.message}")
        }
    }

    fun sharePdf(payload: OutstandingLedgerDocumentPayload): OutstandingLedgerDocumentResult {
        return try {
            // createTempFile puts a random part between the prefix and ".pdf", so repeated calls
            // never clash.
            val outputFile = File.createTempFile("outstanding_${payload.customerName.replace(" ", "_")}", ".pdf")
            generatePdf(payload, outputFile)
            // If browsing is unsupported, the PDF has still been written but the caller gets an
            // error result.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(outputFile.toURI())
                OutstandingLedgerDocumentResult(message = "Statement PDF opened in PDF viewer.")
            } else {
                OutstandingLedgerDocumentResult(error = "Desktop browsing not supported.")
            }
        } catch (e: Exception) {
            OutstandingLedgerDocumentResult(error = "Unable to share statement: ${e.message}")
        }
    }

    private fun generatePdf(payload: OutstandingLedgerDocumentPayload, file: File) {
        val htmlContent = buildHtml(payload)
        // use closes the stream even when rendering throws, and the exception then reaches the
        // caller's catch.
        FileOutputStream(file).use { os ->
            val builder = PdfRendererBuilder()
            builder.useFastMode()
            // The base URI is null, so relative resource links cannot resolve. The markup relies
            // only on inline styles.
            builder.withHtmlContent(htmlContent, null)
            builder.toStream(os)
            builder.run()
        }
    }

    // Escapes markup characters so user text cannot break or alter the generated document.
    private fun escapeHtml(text: String): String {
        // "&" must be replaced first, or the entities added by the later replacements would be
        // escaped a second time.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun buildHtml(payload: OutstandingLedgerDocumentPayload): String {
        // The amount columns are chosen per row. A delta of 500 with type "you_gave" shows 500
        // under You Gave. A delta of -200 of any type shows -200 under You Got. A delta of 300
        // with another type shows in neither column. A null date or note prints as "-".
        val rowsHtml = payload.entries.joinToString("\n") { entry ->
            "<tr><td>${escapeHtml(entry.createdAt ?: "-")}</td><td>${escapeHtml(entry.type)}</td><td>${escapeHtml(entry.note ?: "-")}</td><td style='color:red'>${if (entry.balanceDelta > 0 && entry.type == "you_gave") entry.balanceDelta else ""}</td><td style='color:green'>${if (entry.balanceDelta < 0 || entry.type == "you_got") entry.balanceDelta else ""}</td></tr>"
        }
        
        // Totals are inserted as raw Double text, so 1500 prints as 1500.0. trimIndent removes the
        // shared leading indentation.
        return """
            <!DOCTYPE html>
            <html><head><style>
            body { font-family: sans-serif; padding: 20px; font-size: 12px; }
            table { width: 100%; border-collapse: collapse; margin-top: 20px; }
            th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }
            th { background-color: #f2f2f2; }
            .header { border-bottom: 2px solid #000; padding-bottom: 10px; }
            .totals { margin-top: 20px; background: #f9f9f9; padding: 10px; }
            </style></head><body>
            <div class="header">
                <h2>${escapeHtml(payload.shopName)}</h2>
                <p>${escapeHtml(payload.shopAddress)}</p>
                <hr/>
                <h3>Outstanding Statement</h3>
                <p>Customer: ${escapeHtml(payload.customerName)}</p>
            </div>
            <div class="totals">
                <p>You Gave Total: <span style="color:red">${payload.totalYouGave}</span></p>
                <p>You Got Total: <span style="color:green">${payload.totalYouGot}</span></p>
                <p>Net Movement: ${payload.periodNetChange}</p>
                <p><b>Current Outstanding: ${payload.currentOutstanding}</b></p>
            </div>
            <table><tr><th>Date</th><th>Type</th><th>Ref/Note</th><th>You Gave</th><th>You Got</th></tr>
            $rowsHtml
            </table>
            </body></html>
        """.trimIndent()
    }
}
