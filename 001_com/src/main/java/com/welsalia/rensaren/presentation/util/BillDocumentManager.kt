/*
 * Builds A4 bill PDFs and either saves them to the Downloads folder or opens them in the desktop
 * viewer. generatePdf fetches the optional customer and logo images. It then has BillPageLayout
 * split the payload into pages of marks, measuring text with the same font setup it later draws
 * with. Each page's marks are painted through PdfBoxGraphics2D into a form, and the form is placed
 * on the page. Both public suspend functions run on the IO dispatcher and return any exception as
 * an error result instead of throwing.
 */
package com.welsalia.rensaren.presentation.util

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Desktop
import java.awt.Font
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

/** Generates A4 PDF bills and saves or opens them. */
class BillDocumentManager {
    /**
     * The Downloads directory under the user's home is created when missing, and the file name
     * comes from billFileName for the bill number.
     */
    suspend fun downloadBillPdf(payload: BillDocumentPayload): BillDocumentResult = withContext(Dispatchers.IO) {
        try {
            val directory = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }
            val file = File(directory, billFileName(payload.billNumber))
            generatePdf(payload, file)
            BillDocumentResult("Bill downloaded to ${file.absolutePath}")
        } catch (e: Exception) {
            BillDocumentResult(error = "Unable to download bill: ${e.message}")
        }
    }

    /**
     * When the platform cannot open files, the temp PDF is still written and its path is reported
     * instead.
     */
    suspend fun openBillPdf(payload: BillDocumentPayload): BillDocumentResult = withContext(Dispatchers.IO) {
        try {
            val file = File.createTempFile("rensaren_bill_", ".pdf")
            generatePdf(payload, file)
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file)
                BillDocumentResult("Bill opened in PDF viewer.")
            } else {
                BillDocumentResult("Bill PDF saved to ${file.absolutePath}")
            }
        } catch (e: Exception) {
            BillDocumentResult(error = "Unable to open bill: ${e.message}")
        }
    }

    fun generatePdf(payload: BillDocumentPayload, file: File) {
        // Blank URLs are skipped, and any connection, timeout or decode failure yields null, so
        // the bill still renders without the image.
        val customerImage = payload.customerImage?.takeIf { it.isNotBlank() }?.let { url ->
            runCatching {
                URL(url).openConnection().apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }.getInputStream().use(ImageIO::read)
            }.getOrNull()
        }
        // No blank check here: a blank or malformed URL throws inside runCatching and also yields
        // null.
        val logoImage = payload.shopLogoUrl?.let { url ->
            runCatching {
                URL(url).openConnection().apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }.getInputStream().use(ImageIO::read)
            }.getOrNull()
        }
        // A null transform means identity, and fractional metrics match the rendering hint set on
        // each page, so measured widths agree with drawn text.
        val layouter = FontRenderContext(null, true, true)

        // Empty text is laid out as a single space, since TextLayout rejects empty strings.
        fun textLayout(context: FontRenderContext, value: String, size: Float, bold: Boolean): TextLayout =
            TextLayout(
                value.ifEmpty { " " },
                Font("SansSerif", if (bold) Font.BOLD else Font.PLAIN, 1).deriveFont(size),
                context,
            )

        // Empty strings measure as zero width rather than the width of the placeholder space.
        val measure: (String, Float, Boolean) -> Float = { value, size, bold ->
            if (value.isEmpty()) 0f else textLayout(layouter, value, size, bold).advance
        }
        // The two flags tell the layout whether each image actually loaded.
        val pages = BillPageLayout(measure).pages(payload, customerImage != null, logoImage != null)
        PDDocument().use { document ->
            pages.forEach { pageLayout ->
                val page = PDPage(PDRectangle(595f, 842f))
                document.addPage(page)
                val graphics = PdfBoxGraphics2D(document, 595f, 842f)
                try {
                    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                    graphics.stroke = BasicStroke(0.4f)
                    pageLayout.marks.forEach { mark ->
                        when (mark) {
                            is BillMark.Text -> {
                                // Empty text draws nothing.
                                if (mark.value.isNotEmpty()) {
                                    graphics.color = Color.BLACK
                                    val layout = textLayout(layouter, mark.value, mark.size, mark.bold)
                                    // mark.y is the top of the text, so the ascent is added to
                                    // reach the baseline; y 100 with ascent 8 draws at 108.
                                    layout.draw(graphics, mark.x, mark.y + layout.ascent)
                                }
                            }
                            is BillMark.Box -> {
                                val shape = Rectangle2D.Float(mark.x, mark.y, mark.width, mark.height)
                                if (mark.shaded) {
                                    // The fill comes before the outline so the grey border stays
                                    // visible on top.
                                    graphics.color = Color(242, 242, 242)
                                    graphics.fill(shape)
                                }
                                graphics.color = Color.LIGHT_GRAY
                                graphics.draw(shape)
                            }
                            is BillMark.Image -> {
                                // Index 1 selects the logo, and any other index selects the
                                // customer image.
                                val image = if (mark.imageIndex == 1) logoImage else customerImage
                                if (image != null) {
                                    // One scale factor keeps the aspect ratio. For a 100 by 50 box
                                    // and a 400 by 100 image, min(0.25, 0.5) gives 0.25, which
                                    // draws 100 by 25 from the box's top-left corner.
                                    val scale = min(mark.width / image.width, mark.height / image.height)
                                    val transform = AffineTransform().apply {
                                        translate(mark.x.toDouble(), mark.y.toDouble())
                                        scale(scale.toDouble(), scale.toDouble())
                                    }
                                    graphics.drawImage(image, transform, null)
                                }
                            }
                        }
                    }
                } finally {
                    // The graphics are disposed before the form is taken below, and the finally
                    // block also disposes them when drawing throws.
                    graphics.dispose()
                }
                PDPageContentStream(document, page).use { stream ->
                    stream.drawForm(graphics.xFormObject)
                }
            }
            // Saving happens once after all pages are added, and use closes the document even if
            // saving fails.
            document.save(file)
        }
    }
}
