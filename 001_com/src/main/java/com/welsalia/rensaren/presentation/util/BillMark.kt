/*
 * Defines the closed set of marks a bill layout is built from: text at a point, a rectangle that
 * may be shaded, and an image placed in a box.
 */
package com.welsalia.rensaren.presentation.util

sealed interface BillMark {
    /**
     * Size defaults to 8 and bold to false, so a plain mark needs only its text and position.
     */
    data class Text(
        val value: String,
        val x: Float,
        val y: Float,
        val size: Float = 8f,
        val bold: Boolean = false,
    ) : BillMark

    data class Box(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val shaded: Boolean = false,
    ) : BillMark

    /**
     * With no imageIndex given, the mark uses index 0.
     */
    data class Image(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val imageIndex: Int = 0,
    ) : BillMark
}
