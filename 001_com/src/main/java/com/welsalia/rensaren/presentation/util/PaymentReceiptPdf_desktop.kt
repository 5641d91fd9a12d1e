/*
 * Turns a payment receipt payload into PDF bytes on the default dispatcher. Attached photos are
 * decoded with Skia, converted to AWT images and downscaled. A PaymentReceiptLayout, given a width
 * measure built on AWT TextLayout, splits the payload into pages of marks. Each page's marks are
 * drawn through a PdfBoxGraphics2D into a form XObject, which is placed on an A4-sized page, and
 * the document is saved to memory. Marks refer to photos by their position in payload.photos,
 * because images are appended in that order.
 */
package com.welsalia.rensaren.presentation.util

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

suspend fun renderPaymentReceiptPdf(payload: PaymentReceiptPayload): ByteArray =
    withContext(Dispatchers.Default) {
        // Kept outside the try so the finally block can flush every decoded image, even when a
        // later photo or the PDF step throws.
        val images = mutableListOf<BufferedImage>()
        try {
            // Decode each photo with Skia and re-encode it as PNG for ImageIO, then cap the
            // longest side at MAX_IMAGE_SIDE pixels.
            for (jpeg in payload.photos) {
                // A null from PNG encoding or from ImageIO ends the whole export with an
                // IllegalStateException carrying the user-facing message.
                val bitmap = Image.makeFromEncoded(jpeg).use { image ->
                    image.encodeToData(EncodedImageFormat.PNG)?.use { png ->
                        ImageIO.read(ByteArrayInputStream(png.bytes))
                    }
                } ?: error("Unable to read an attached photo. Retry or export without photos.")
                // Example: a 4000x3000 photo gives 2000/4000 = 0.5 and becomes 2000x1500; a
                // 1200x800 photo gives a ratio above 1, which is capped at 1, so it is kept
                // unchanged.
                val scale = minOf(1.0, MAX_IMAGE_SIDE / maxOf(bitmap.width, bitmap.height).toDouble())
                if (scale < 1.0) {
                    // coerceAtLeast(1) stops a very thin photo from scaling to a zero dimension,
                    // which BufferedImage rejects.
                    val scaled = BufferedImage(
                        (bitmap.width * scale).toInt().coerceAtLeast(1),
                        (bitmap.height * scale).toInt().coerceAtLeast(1),
                        BufferedImage.TYPE_INT_RGB,
                    )
                    val gfx = scaled.createGraphics()
                    try {
                        // The RGB target has no alpha and starts black, so painting it white first
                        // makes transparent source pixels come out white.
                        gfx.color = Color.WHITE
                        gfx.fillRect(0, 0, scaled.width, scaled.height)
                        gfx.setRenderingHint(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC,
                        )
                        gfx.drawImage(bitmap, 0, 0, scaled.width, scaled.height, null)
                    } finally {
                        gfx.dispose()
                        // Only the scaled copy is kept, so the source's pixel data can be released
                        // here.
                        bitmap.flush()
                    }
                    images += scaled
                } else {
                    images += bitmap
                }
            }
            val frc = FontRenderContext(null, true, true)
            // TextLayout rejects empty strings, so a space stands in; the 1-point font is derived
            // to the requested size.
            fun layout(text: String, size: Float, bold: Boolean): TextLayout =
                TextLayout(
                    text.ifEmpty { " " },
                    Font(Font.SANS_SERIF, if (bold) Font.BOLD else Font.PLAIN, 1).deriveFont(size),
                    frc,
                )
            // Measuring and drawing share the same fonts and render context, so widths used for
            // layout match what is drawn; empty text measures 0 rather than the width of the
            // placeholder space.
            val pages = PaymentReceiptLayout { text, size, bold ->
                if (text.isEmpty()) 0f else layout(text, size, bold).advance
            }.pages(payload)

            PDDocument().use { document ->
                pages.forEach { page ->
                    val pdPage = PDPage(PDRectangle(595f, 842f))
                    document.addPage(pdPage)
                    // Draw the whole page into one form XObject, then place it on the page.
                    val form = PdfBoxGraphics2D(document, 595f, 842f)
                    try {
                        form.setRenderingHint(
                            RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON,
                        )
                        form.setRenderingHint(
                            RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_ON,
                        )
                        // This thin stroke is used for every box outline on the page.
                        form.stroke = BasicStroke(0.4f)
                        page.marks.forEach { mark ->
                            when (mark) {
                                is BillMark.Box -> {
                                    val rect = Rectangle2D.Float(
                                        mark.x, mark.y, mark.width, mark.height,
                                    )
                                    // The fill comes before the outline so the gray border stays
                                    // on top.
                                    if (mark.shaded) {
                                        form.color = Color(242, 242, 242)
                                        form.fill(rect)
                                    }
                                    form.color = Color.LIGHT_GRAY
                                    form.draw(rect)
                                }
                                is BillMark.Text -> if (mark.value.isNotEmpty()) {
                                    form.color = Color.BLACK
                                    val laid = layout(mark.value, mark.size, mark.bold)
                                    // TextLayout draws at the baseline, so the ascent is added to
                                    // treat mark.y as the top of the text.
                                    laid.draw(form, mark.x, mark.y + laid.ascent)
                                }
                                is BillMark.Image -> {
                                    val bitmap = images[mark.imageIndex]
                                    // The image is fitted inside the box with its aspect ratio
                                    // kept and is centred. For example, 2000x1500 in a 200x100 box
                                    // gives scale min(0.1, 0.0667) = 0.0667, a drawn size of
                                    // 133.3x100 and an x offset of 33.3.
                                    val scale = minOf(
                                        mark.width / bitmap.width, mark.height / bitmap.height,
                                    )
                                    val transform = AffineTransform().apply {
                                        translate(
                                            (mark.x + (mark.width - bitmap.width * scale) / 2).toDouble(),
                                            (mark.y + (mark.height - bitmap.height * scale) / 2).toDouble(),
                                        )
                                        scale(scale.toDouble(), scale.toDouble())
                                    }
                                    form.drawImage(bitmap, transform, null)
                                }
                            }
                        }
                    } finally {
                        // Disposing finishes the form's content before its xFormObject is read
                        // below.
                        form.dispose()
                    }
                    PDPageContentStream(document, pdPage).use { stream ->
                        stream.drawForm(form.xFormObject)
                    }
                }
                // Saving happens inside document.use, while the document is still open; the byte
                // array is the function's result.
                ByteArrayOutputStream().use { buffer ->
                    document.save(buffer)
                    buffer.toByteArray()
                }
            }
        } finally {
            // Flushing releases pixel memory for both scaled and unscaled images once the PDF is
            // built or has failed.
            images.forEach { it.flush() }
        }
    }

/**
 * Measured in image pixels, not PDF points.
 */
private const val MAX_IMAGE_SIDE = 2000
