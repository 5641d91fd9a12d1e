/*
 * Draws a fixed illustration for a ShopObjectVariant on a Compose Canvas. Every shape is laid out
 * on a 160 by 120 grid, which is scaled evenly and centred in whatever size the modifier gives.
 * ShopObjectArtwork sets up the transform and the palette, paints a backdrop shared by all
 * variants, then branches on variant. The private helpers paper and parcel draw reusable shapes in
 * the same grid units, because they run inside the caller's translated and scaled DrawScope.
 * Setting subtle lowers the alpha of every colour, so the same drawing can appear muted.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate

@Composable
fun ShopObjectArtwork(
    variant: ShopObjectVariant,
    modifier: Modifier = Modifier,
    subtle: Boolean = false,
) {
    Canvas(modifier = modifier) {
        // Taking the smaller ratio keeps the whole grid inside the canvas. For a 320 by 120
        // canvas, min(2, 1) gives a scale of 1.
        val scale = minOf(size.width / 160f, size.height / 120f)
        // Leftover space is split evenly on both sides. In the 320 by 120 example, xOffset is (320
        // - 160) / 2 = 80 and yOffset is 0.
        val xOffset = (size.width - (160f * scale)) / 2f
        val yOffset = (size.height - (120f * scale)) / 2f

        translate(left = xOffset, top = yOffset) {
            // Scaling about the translated origin keeps grid point (0, 0) at (xOffset, yOffset).
            // The default pivot is the canvas centre, which would move the drawing away from the
            // computed offsets.
            scale(scale = scale, pivot = Offset.Zero) {
                // Each colour fades by its own amount in subtle mode, for example outline drops to
                // 0.14 while teal keeps 0.35.
                val outline = Color(0xFF0F5C63).copy(alpha = if (subtle) 0.14f else 1f)
                val teal = Color(0xFFD9EDE5).copy(alpha = if (subtle) 0.35f else 1f)
                val orange = Color(0xFFE4B851).copy(alpha = if (subtle) 0.18f else 1f)
                val cream = Color(0xFFFFF8E8).copy(alpha = if (subtle) 0.25f else 1f)
                val gray = Color(0xFF7EB8A5).copy(alpha = if (subtle) 0.15f else 1f)

                // The backdrop is drawn before the variant branch, so the variant shapes paint
                // over it.
                drawOval(teal, Offset(8f, 37f), Size(142f, 72f))
                // This shadow ellipse replaces gray's alpha with its own value of 0.07 or 0.22.
                drawOval(gray.copy(alpha = if (subtle) 0.07f else 0.22f), Offset(17f, 102f), Size(128f, 10f))
                drawLine(gray, Offset(24f, 98f), Offset(17f, 64f), strokeWidth = 2f)
                drawOval(gray, Offset(8f, 69f), Size(13f, 20f))
                drawOval(teal, Offset(19f, 60f), Size(12f, 24f))

                when (variant) {
                    ShopObjectVariant.Bill -> {
                        paper(43f, 14f, 65f, 88f, cream, outline)
                        drawRoundRect(outline, Offset(54f, 31f), Size(39f, 5f), CornerRadius(2f))
                        // The three text lines shorten by 5 each (widths 40, 35, 30) and sit 12
                        // apart, starting at y 46.
                        repeat(3) { index ->
                            val width = 40f - index * 5f
                            drawLine(gray, Offset(54f, 46f + index * 12f), Offset(54f + width, 46f + index * 12f), strokeWidth = 3f)
                        }
                        // The pencil is a thick orange stroke with a thinner outline stroke along
                        // it.
                        drawLine(orange, Offset(92f, 99f), Offset(126f, 39f), strokeWidth = 10f)
                        drawLine(outline, Offset(95f, 93f), Offset(127f, 37f), strokeWidth = 3f)
                        val pencilTip = Path().apply {
                            moveTo(87f, 108f)
                            lineTo(89f, 92f)
                            lineTo(98f, 98f)
                            close()
                        }
                        drawPath(pencilTip, outline)
                    }
                    ShopObjectVariant.Stock -> {
                        parcel(31f, 55f, 49f, 48f, orange, cream, outline)
                        parcel(74f, 30f, 48f, 42f, cream, orange, outline)
                        parcel(78f, 73f, 55f, 31f, gray, teal, outline)
                    }
                    ShopObjectVariant.Payments -> {
                        drawRoundRect(outline, Offset(33f, 22f), Size(63f, 80f), CornerRadius(8f))
                        drawRoundRect(cream, Offset(41f, 30f), Size(47f, 19f), CornerRadius(3f))
                        // Keys form a 3 by 3 grid with columns 16 apart and rows 13 apart. Only
                        // the bottom-right key (row 2, column 2) is orange.
                        repeat(3) { row ->
                            repeat(3) { column ->
                                val color = if (row == 2 && column == 2) orange else teal
                                drawRoundRect(color, Offset(42f + column * 16f, 57f + row * 13f), Size(10f, 7f), CornerRadius(2f))
                            }
                        }
                        // Each coin sits 8 units above the last. The same oval is filled and then
                        // stroked so the outline lies on top.
                        repeat(3) { coin ->
                            drawOval(orange, Offset(98f, 91f - coin * 8f), Size(36f, 14f))
                            drawOval(outline, Offset(98f, 91f - coin * 8f), Size(36f, 14f), style = Stroke(1.5f))
                        }
                        drawLine(cream, Offset(111f, 77f), Offset(121f, 77f), strokeWidth = 2f)
                    }
                    ShopObjectVariant.People -> {
                        drawRoundRect(cream, Offset(35f, 19f), Size(91f, 82f), CornerRadius(8f))
                        // The same rectangle is drawn twice, fill first, so the 2.5 border stays
                        // visible.
                        drawRoundRect(outline, Offset(35f, 19f), Size(91f, 82f), CornerRadius(8f), style = Stroke(2.5f))
                        drawRoundRect(orange, Offset(65f, 11f), Size(31f, 15f), CornerRadius(4f))
                        drawCircle(gray, 12f, Offset(63f, 50f))
                        drawRoundRect(outline, Offset(46f, 66f), Size(34f, 23f), CornerRadius(10f))
                        repeat(3) { index ->
                            drawLine(gray, Offset(91f, 48f + index * 13f), Offset(114f, 48f + index * 13f), strokeWidth = 3f)
                        }
                        // The orange badge gets a checkmark made of two outline strokes that meet
                        // at (122, 100).
                        drawCircle(orange, 17f, Offset(125f, 94f))
                        drawLine(outline, Offset(116f, 94f), Offset(122f, 100f), strokeWidth = 3f)
                        drawLine(outline, Offset(122f, 100f), Offset(134f, 87f), strokeWidth = 3f)
                    }
                    ShopObjectVariant.Reports -> {
                        paper(36f, 16f, 77f, 87f, cream, outline)
                        drawLine(gray, Offset(48f, 32f), Offset(98f, 32f), strokeWidth = 4f)
                        drawLine(outline, Offset(48f, 89f), Offset(102f, 89f), strokeWidth = 2f)
                        // All three bars end at y 87 (66 + 21, 53 + 34, 42 + 45), so their heights
                        // of 21, 34 and 45 rise from left to right.
                        drawRoundRect(gray, Offset(52f, 66f), Size(11f, 21f), CornerRadius(2f))
                        drawRoundRect(orange, Offset(69f, 53f), Size(11f, 34f), CornerRadius(2f))
                        drawRoundRect(outline, Offset(86f, 42f), Size(11f, 45f), CornerRadius(2f))
                        parcel(105f, 77f, 32f, 28f, orange, cream, outline)
                    }
                }

                // These two accent strokes come after the branch, so every variant shows them on
                // top.
                drawLine(orange, Offset(134f, 22f), Offset(139f, 13f), strokeWidth = 2.5f)
                drawLine(gray, Offset(141f, 31f), Offset(150f, 28f), strokeWidth = 2.5f)
            }
        }
    }
}

/**
 * Draws a sheet whose top-right corner is cut off by a fold fixed at 14 grid units, whatever the
 * width or height. The sheet is filled and then outlined with the same path.
 */
private fun DrawScope.paper(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    fill: Color,
    line: Color,
) {
    val path = Path().apply {
        moveTo(x, y)
        lineTo(x + width - 14f, y)
        lineTo(x + width, y + 14f)
        lineTo(x + width, y + height)
        lineTo(x, y + height)
        close()
    }
    drawPath(path, fill)
    drawPath(path, line, style = Stroke(2.5f))
    // These two lines mark the fold's crease: one runs down from where the cut starts, the other
    // runs across to the right edge.
    drawLine(line, Offset(x + width - 14f, y), Offset(x + width - 14f, y + 14f), strokeWidth = 2f)
    drawLine(line, Offset(x + width - 14f, y + 14f), Offset(x + width, y + 14f), strokeWidth = 2f)
}

/**
 * Draws a box with a 1.5 outline and a tape band spanning 40% to 60% of the width over the top 45%
 * of the height. A label line runs 9 units above the bottom, from x + 7 to the tape's left edge.
 * For parcel(31, 55, 49, 48) the tape starts at x 50.6 and measures 9.8 by 21.6.
 */
private fun DrawScope.parcel(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    fill: Color,
    accent: Color,
    line: Color,
) {
    drawRoundRect(fill, Offset(x, y), Size(width, height), CornerRadius(2f))
    drawRoundRect(line, Offset(x, y), Size(width, height), CornerRadius(2f), style = Stroke(1.5f))
    drawRect(accent, Offset(x + width * 0.40f, y), Size(width * 0.20f, height * 0.45f))
    drawLine(line, Offset(x + 7f, y + height - 9f), Offset(x + width * 0.40f, y + height - 9f), strokeWidth = 2f)
}
