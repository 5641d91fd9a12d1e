/*
 * Maps an index to contentType(items[index]), where the index must lie in 0 until items.size.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
