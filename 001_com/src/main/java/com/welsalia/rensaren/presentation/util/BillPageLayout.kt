/*
 * Lays out a bill as positioned text, box and image marks on fixed-size pages, using the injected
 * measure function for every text width. pages builds the column set from the optional fields that
 * any line fills, wraps every cell to its column, and measures the header and footer heights. It
 * then either puts both the shop owner and customer copies on one page or splits the rows into
 * chunks that are drawn once per copy. header emits marks starting at y 0, which bottom reads back
 * as a height and draw shifts down by each copy's top. Rows taller than a page allows are cut into
 * line slices before chunking.
 */
package com.welsalia.rensaren.presentation.util

import kotlinx.datetime.LocalDate
import java.util.Locale

/** ISO `YYYY-MM-DD` → `DD-MM-YYYY`; any blank/unparseable value collapses to `-`. */
fun billExpiryDate(value: String?): String =
    if (value.isNullOrBlank() || value == "-") "-"
    else runCatching {
        // Only the first ten characters are parsed, so a value with a time part after the date
        // still works; any parse failure falls through to getOrDefault.
        val date = LocalDate.parse(value.trim().take(10))
        "${date.dayOfMonth.toString().padStart(2, '0')}-${date.monthNumber.toString().padStart(2, '0')}-${date.year}"
    }.getOrDefault("-")

/** PDF file name for a bill number; unsafe characters become `_`, and an empty result falls back to `bill`. */
fun billFileName(number: String): String {
    // Each character maps to itself or to '_', so the result is blank only for an empty number;
    // for example "S/12 A" becomes "S_12_A" and the file is "Bill_S_12_A.pdf".
    val safe = number.map { character ->
        if (character.isLetterOrDigit() || character in "._-") character else '_'
    }.joinToString("").take(100).ifBlank { "bill" }
    return "Bill_$safe.pdf"
}

/**
 * measure(text, size, bold) is taken as the drawn width of the text in page units, and it drives
 * both word wrapping and right alignment.
 */
class BillPageLayout(private val measure: (String, Float, Boolean) -> Float) {
    /**
     * width is mutable because the Description width is only known after all fixed columns are
     * added; right makes cells right-aligned.
     */
    private data class Column(val title: String, var width: Float, val right: Boolean = false)
    /**
     * cells holds the wrapped lines of each column in column order; continuation marks a slice
     * after the first of a split row.
     */
    private data class Row(val cells: List<List<String>>, val continuation: Boolean = false) {
        val lines: Int get() = cells.maxOf { it.size }
        /**
         * Each line is 11 units plus 6 padding, plus 11 for the "Item continued" label drawn above
         * a continuation slice: a 3-line continuation slice is 33 + 6 + 11 = 50.
         */
        val height: Float get() = lines * 11f + 6f + if (continuation) 11f else 0f
    }
    /**
     * Equals WIDTH 595 minus two MARGINs of 24.
     */
    private val contentWidth = 547f
    private val lineHeight = 11f

    /**
     * hasImage reserves and draws a 54-unit image under the signature lines; hasLogo adds a logo
     * only to the first-page header of each copy.
     */
    fun pages(payload: BillDocumentPayload, hasImage: Boolean, hasLogo: Boolean = false): List<BillPage> {
        // An optional column is added only when present finds a usable value in at least one line;
        // Description starts at width 0 as a placeholder.
        val columns = buildList {
            add(Column("No.", 25f)); add(Column("Description", 0f))
            val hsn = present(payload) { it.hsnCode }; val company = present(payload) { it.companyName }
            val batch = present(payload) { it.batchNumber }; val expiry = present(payload) { it.expiryDate }
            if (hsn) add(Column("HSN", 40f)); if (company) add(Column("Company", 65f)); if (batch) add(Column("Batch", 48f))
            if (expiry) add(Column("Expiry", 58f)); add(Column("Qty", 32f, true)); add(Column("Rate", 53f, true)); add(Column("Amount", 61f, true))
        }
        // Description takes the remaining width: with every optional column the fixed widths sum
        // to 382, leaving 547 - 382 = 165; with none they sum to 171, leaving 376.
        columns[1].width = contentWidth - columns.sumOf { it.width.toDouble() }.toFloat()
        // Cell values must be added in the same order and under the same present checks as the
        // columns, because each cell is wrapped with columns[col].width.
        val rows = payload.lines.mapIndexed { i, item ->
            val values = buildList {
                add((i + 1).toString()); add(item.name)
                if (present(payload) { it.hsnCode }) add(item.hsnCode ?: "-")
                if (present(payload) { it.companyName }) add(item.companyName ?: "-")
                if (present(payload) { it.batchNumber }) add(item.batchNumber ?: "-")
                if (present(payload) { it.expiryDate }) add(billExpiryDate(item.expiryDate))
                add(item.quantity.toString()); add(money(item.unitMrp)); add(money(item.lineTotal))
            }
            // Subtracting 6 leaves 3 units of padding on each side, matching the x + 3 used when
            // drawing.
            Row(values.mapIndexed { col, value -> wrap(value, columns[col].width - 6f) })
        }
        // Header heights are found by building the header at y 0 and taking its lowest text line,
        // plus a 5-unit gap before the table.
        val fullHeader = bottom(header(payload, hasLogo, "SHOP OWNER COPY")) + 5f
        val continuationHeader = bottom(header(payload, hasLogo, "SHOP OWNER COPY", continued = true)) + 5f
        val signature = wrap("For ${payload.shopName}", contentWidth / 2f - 8f)
        // The footer allows 80 units for the totals and labels, 12 per signature line, and 58 more
        // when an image is drawn.
        val footerHeight = 80f + signature.size * 12f + if (hasImage) 58f else 0f
        val fullHeaderHeight = 18f; val halfHeight = 373f; val availableFull = 780f
        // At this point no row is split yet, so every row height here excludes the continuation
        // label.
        val totalHeight = fullHeader + fullHeaderHeight + rows.sumOf { it.height.toDouble() }.toFloat() + footerHeight
        // Both copies share one page when the whole bill fits into half a page
        val dual = totalHeight <= halfHeight - 14f
        // maxLines is the most lines one row slice may hold while still fitting under the taller
        // header and above the footer; for example a 120 header and 92 footer give (780 - 120 - 18
        // - 92 - 17) / 11 = 48. coerceAtLeast(1) keeps the step below positive.
        val maxLines = ((availableFull - maxOf(fullHeader, continuationHeader) - fullHeaderHeight - footerHeight - 17f) / lineHeight).toInt().coerceAtLeast(1)
        // A row over maxLines is sliced every maxLines lines, so 100 lines with maxLines 48 become
        // slices of 48, 48 and 4; cells that run out early get one empty line so every slice still
        // has a cell per column.
        val printable = rows.flatMap { row -> if (row.lines <= maxLines) listOf(row) else (0 until row.lines step maxLines).map { start ->
            Row(row.cells.map { cell -> cell.drop(start).take(maxLines).ifEmpty { listOf("") } }, start > 0)
        } }
        val chunks = partitions(dual, printable, fullHeader, fullHeaderHeight, footerHeight, availableFull, continuationHeader)
        // index 0 uses the full header and later chunks the short continued header; top shifts the
        // whole copy down the page.
        fun draw(copy: String, chunk: List<Row>, index: Int, top: Float): List<BillMark> {
            // Header marks are built from y 0, so each one is copied with its y moved by top.
            val marks = header(payload, hasLogo, copy, index > 0).map {
                when (it) { is BillMark.Text -> it.copy(y = it.y + top); is BillMark.Image -> it.copy(y = it.y + top); is BillMark.Box -> it.copy(y = it.y + top) }
            }.toMutableList()
            var y = top + if (index == 0) fullHeader else continuationHeader
            var x = BillPageLayout.MARGIN
            columns.forEach { c -> marks += BillMark.Box(x, y, c.width, fullHeaderHeight, true); marks += BillMark.Text(c.title, x + 3f, y + 4f, 8f, true); x += c.width }
            y += fullHeaderHeight
            chunk.forEach { row ->
                if (row.continuation) { marks += BillMark.Text("Item continued", BillPageLayout.MARGIN + 3f, y, 8f, true); y += lineHeight }
                x = BillPageLayout.MARGIN
                columns.forEachIndexed { col, c ->
                    val h = row.lines * lineHeight + 6f
                    marks += BillMark.Box(x, y, c.width, h)
                    row.cells[col].forEachIndexed { line, txt ->
                        val tx = if (c.right) x + c.width - 3f - measure(txt, 8f, false) else x + 3f
                        marks += BillMark.Text(txt, tx, y + 3f + line * lineHeight)
                    }
                    x += c.width
                }
                y += row.lines * lineHeight + 6f
            }
            // Totals, signature lines and the optional image appear only after the last chunk of a
            // copy.
            if (index == chunks.lastIndex) {
                y += 6f
                // Adds a right-aligned line and returns the top of the next one
                fun drawCopyRight(into: MutableList<BillMark>, lineTop: Float, value: String, size: Float = 8f, bold: Boolean = false): Float {
                    // Lines end at WIDTH - MARGIN, that is x 571.
                    into += BillMark.Text(value, BillPageLayout.WIDTH - BillPageLayout.MARGIN - measure(value, size, bold), lineTop, size, bold)
                    // The next line starts the font size plus 4 units lower.
                    return lineTop + size + 4f
                }
                y = drawCopyRight(marks, y, "Taxable subtotal: ${money(payload.subtotal)}   GST: ${money(payload.gstTotal)}")
                y = drawCopyRight(marks, y, "Total (INR): ${money(payload.total)}", 12f, bold = true)
                y = drawCopyRight(marks, y, "Paid: ${money(payload.paidAmount)}   Credit: ${money(payload.creditAmount)}")
                // The customer seal label sits at the left on the same y where the right-aligned
                // signature lines begin.
                y += 8f; marks += BillMark.Text("Customer's seal and signature", BillPageLayout.MARGIN, y); signature.forEach { y = drawCopyRight(marks, y, it) }
                y = drawCopyRight(marks, y, "Authorised signatory")
                if (hasImage) marks += BillMark.Image(BillPageLayout.MARGIN, y, 54f, 54f)
            }
            // The page label sits just below the copy's area: a single copy gives 24 + 780 + 3 =
            // 807, and the top copy on a shared page gives 24 + 359 + 3 = 386.
            val label = "$copy  |  ${index + 1}/${chunks.size}"; val copyHeight = if (dual) halfHeight - 14f else availableFull
            marks += BillMark.Text(label, BillPageLayout.WIDTH - 24f - measure(label, 8f, false), top + copyHeight + 3f)
            return marks
        }
        // On a shared page, chunks.single() holds because partitions returns one chunk in dual
        // mode; the shop copy starts at the margin, a thin rule sits at y 421 and the customer
        // copy starts at 445. Otherwise all shop owner pages come first, then all customer pages,
        // giving two pages per chunk.
        return if (dual) listOf(BillPage(draw("SHOP OWNER COPY", chunks.single(), 0, BillPageLayout.MARGIN) + BillMark.Box(BillPageLayout.MARGIN, 421f, contentWidth, 0.3f) + draw("CUSTOMER COPY", chunks.single(), 0, 445f)))
        else listOf("SHOP OWNER COPY", "CUSTOMER COPY").flatMap { copy -> chunks.mapIndexed { i, chunk -> BillPage(draw(copy, chunk, i, BillPageLayout.MARGIN)) } }
    }
    /**
     * Greedy word wrap: carriage returns become spaces, newlines force breaks, and a word wider
     * than the width is broken by characters. The result always has at least one line.
     */
    private fun wrap(value: String, width: Float, size: Float = 8f, bold: Boolean = false): List<String> =
        value.replace('\r', ' ').split('\n').flatMap { line ->
            val words = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
            buildList {
                var current = ""
                fun flush() { if (current.isNotEmpty()) add(current); current = "" }
                words.forEach { word ->
                    val next = if (current.isEmpty()) word else "$current $word"
                    // A word joins the current line while the joined text fits; otherwise the line
                    // is flushed and the word starts over.
                    if (measure(next, size, bold) <= width) current = next else {
                        flush(); var rest = word
                        // cut starts at 1 and grows while the next prefix still fits, so each
                        // piece has at least one character even when a single character is too
                        // wide.
                        while (rest.isNotEmpty() && measure(rest, size, bold) > width) { var cut = 1; while (cut < rest.length && measure(rest.take(cut + 1), size, bold) <= width) cut++
                            if (cut < rest.length && rest[cut - 1].isHighSurrogate()) cut = (cut + 1).coerceAtMost(rest.length)
                            // The tail that fits becomes the start of the next line and can still
                            // be joined by later words.
                            add(rest.take(cut)); rest = rest.drop(cut) }; current = rest
                    }
                }; flush()
            }
        }.ifEmpty { listOf("") }
    /**
     * Rounds to whole paise with Math.rint and prints the sign separately, so -0.5 gives -50 and
     * "-0.50" instead of losing the minus; 1234.5 gives "1234.50", with no digit grouping.
     */
    private fun money(value: Double): String = Math.rint(value * 100).toLong().let { "${if (it < 0) "-" else ""}${kotlin.math.abs(it / 100)}.${(kotlin.math.abs(it % 100)).toString().padStart(2, '0')}" }
    /**
     * A field counts as present only when some line has it non-null, non-blank and not "-".
     */
    private fun present(payload: BillDocumentPayload, get: (BillDocumentLine) -> String?) = payload.lines.any { !get(it).isNullOrBlank() && get(it) != "-" }
    private fun header(payload: BillDocumentPayload, hasLogo: Boolean, copy: String, continued: Boolean = false): List<BillMark> {
        val marks = mutableListOf<BillMark>()
        // Any unlisted bill type prints as SALE INVOICE.
        val type = when (payload.billType) { "sale_return" -> "SALE RETURN"; "purchase" -> "PURCHASE BILL"; "purchase_return" -> "PURCHASE RETURN"; else -> "SALE INVOICE" }
        // The 36-unit logo is placed at y 0 with the business name beside it; the text block is
        // pushed to at least y 42 so it clears the logo, which bottom does not count.
        var y = if (hasLogo && !continued) {
            marks += BillMark.Image(BillPageLayout.MARGIN, 0f, 36f, 36f, 1)
            headerText(marks, "Business: ${payload.logoBusinessName ?: payload.shopName}", BillPageLayout.MARGIN + 44f, 4f, contentWidth - 44f, 10f, true).let { maxOf(42f, it + 4f) }
        } else 0f
        y = headerText(marks, "$copy  |  $type", BillPageLayout.MARGIN, y, contentWidth, bold = true)
        // A continued header has only the title and the invoice number; its return value is unused
        // because bottom measures the marks.
        if (continued) { headerText(marks, "Invoice: ${payload.billNumber} (continued)", BillPageLayout.MARGIN, y, contentWidth); return marks }

        // The left block takes 57% of the width, about 311.8 units; the right block starts 12
        // units beyond it and gets the remaining 223.2.
        val left = contentWidth * 0.57f; val right = BillPageLayout.MARGIN + left + 12f; val rightWidth = contentWidth - left - 12f
        var leftY = headerText(marks, payload.shopName, BillPageLayout.MARGIN, y, left, 14f, true)
        leftY = headerText(marks, payload.shopAddress, BillPageLayout.MARGIN, leftY, left)
        leftY = headerText(marks, "GSTIN: ${payload.shopGstNumber ?: "-"}", BillPageLayout.MARGIN, leftY, left)
        if (!payload.ownerPhone.isNullOrBlank()) leftY = headerText(marks, "Phone: ${payload.ownerPhone}", BillPageLayout.MARGIN, leftY, left)
        var rightY = headerText(marks, "Invoice: ${payload.billNumber}", right, y, rightWidth)
        rightY = headerText(marks, "Date: ${payload.createdAt?.let(::formatDate) ?: "-"}", right, rightY, rightWidth)
        rightY = headerText(marks, "Payment: ${payload.paymentMode.uppercase(Locale.ROOT)}", right, rightY, rightWidth)
        // The customer block starts under the taller of the two header columns.
        y = maxOf(leftY, rightY) + 3f
        y = headerText(marks, "Bill to: ${payload.customerName ?: "Cash"}", BillPageLayout.MARGIN, y, contentWidth, 12f, true)
        // Phone and GSTIN share one line, and the line is skipped when both are blank.
        listOfNotNull(payload.customerPhone?.takeIf { it.isNotBlank() }?.let { "Phone: $it" },
            payload.customerGstNumber?.takeIf { it.isNotBlank() }?.let { "GSTIN: $it" }).joinToString("   |   ")
            .takeIf { it.isNotEmpty() }?.let { headerText(marks, it, BillPageLayout.MARGIN, y, contentWidth) }
        return marks
    }
    /**
     * Each wrapped line is placed size + 3 below the previous one, and the y below the last line
     * is returned, the same step bottom uses.
     */
    private fun headerText(marks: MutableList<BillMark>, value: String, x: Float, top: Float, width: Float, size: Float = 8f, bold: Boolean = false): Float {
        var y = top; wrap(value, width, size, bold).forEach { marks += BillMark.Text(it, x, y, size, bold); y += size + 3f }; return y
    }
    /**
     * Only text marks count toward the height, and a list with no text gives 0.
     */
    private fun bottom(marks: List<BillMark>) = marks.filterIsInstance<BillMark.Text>().maxOfOrNull { it.y + it.size + 3f } ?: 0f
    /**
     * Greedy split: a chunk closes when the next row would overflow. The footer is counted only
     * for the final row, since only the last chunk draws it. Each chunk keeps at least one row
     * even if that row alone overflows, and later chunks start from the continuation header
     * height.
     */
    private fun partitions(dual: Boolean, rows: List<Row>, fullHeader: Float, headerHeight: Float, footerHeight: Float, availableHeight: Float, continuationHeader: Float): List<List<Row>> {
        if (dual) return listOf(rows)
        val chunks = mutableListOf<List<Row>>(); var current = mutableListOf<Row>(); var height = fullHeader + headerHeight
        rows.forEachIndexed { index, row ->
            val needs = height + row.height + (if (index == rows.lastIndex) footerHeight else 0f) > availableHeight
            if (current.isNotEmpty() && needs) { chunks += current; current = mutableListOf(); height = continuationHeader + headerHeight }
            current += row; height += row.height
        }
        chunks += current
        return chunks
    }

    /**
     * WIDTH and HEIGHT match an A4 page in points.
     */
    companion object {
        const val WIDTH = 595f
        const val HEIGHT = 842f
        const val MARGIN = 24f
    }
}
