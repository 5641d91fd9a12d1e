/*
 * Turns a customer statement payload into a PDF, either saved under the user's Downloads folder or
 * written to a temp file and opened through the desktop's browse action. Both paths render the
 * HTML from customerStatementHtml with openhtmltopdf. They report the outcome as an
 * OutstandingLedgerDocumentResult holding a message or an error, so exceptions are caught rather
 * than thrown to the caller.
 */
package com.welsalia.rensaren.presentation.util

class OutstandingLedgerDocumentManager {

    fun downloadPdf(payload: OutstandingLedgerDocumentPayload): OutstandingLedgerDocumentResult {
        return try {
            // The name is fixed per customer, so a later download overwrites an earlier one; a
            // missing Downloads folder is created first.
            val file = java.io.File(System.getProperty("user.home"), "Downloads/Outstanding_${fileNamePart(payload.customerName)}.pdf")
            file.parentFile.mkdirs()
            generatePdf(payload, file)
            OutstandingLedgerDocumentResult(message = "Statement downloaded to ${file.absolutePath}")
        } catch (e: Exception) {
            OutstandingLedgerDocumentResult(error = "Unable to download statement: ${e.message}")
        }
    }

    fun sharePdf(payload: OutstandingLedgerDocumentPayload): OutstandingLedgerDocumentResult {
        return try {
            // createTempFile requires a prefix of at least three characters, and the fixed
            // "outstanding_" start guarantees this even for an empty customer name.
            val file = java.io.File.createTempFile("outstanding_${fileNamePart(payload.customerName)}", ".pdf")
            generatePdf(payload, file)
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(file.toURI())
                OutstandingLedgerDocumentResult(message = "Statement PDF opened in PDF viewer.")
            } else {
                OutstandingLedgerDocumentResult(error = "Desktop browsing not supported.")
            }
        } catch (e: Exception) {
            OutstandingLedgerDocumentResult(error = "Unable to share statement: ${e.message}")
        }
    }

    private fun generatePdf(payload: OutstandingLedgerDocumentPayload, file: java.io.File) {
        val html = buildHtml(payload)
        // use closes the stream even when rendering fails, and the exception then reaches the
        // caller's catch.
        java.io.FileOutputStream(file).use { os ->
            val builder = com.openhtmltopdf.pdfboxout.PdfRendererBuilder()
            builder.useFastMode()
            builder.withHtmlContent(html, null)
            builder.toStream(os)
            builder.run()
        }
    }

    private fun buildHtml(payload: OutstandingLedgerDocumentPayload): String =
        customerStatementHtml(payload)

    /**
     * Spaces, characters illegal in Windows file names and control characters all become
     * underscores, so "A/B Co" gives "A_B_Co".
     */
    private fun fileNamePart(name: String): String =
        name.replace(" ", "_").replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
}
