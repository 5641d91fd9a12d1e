/*
 * Wraps a content type function so a list index yields that item's type.
 */
package com.welsalia.rensaren.presentation.screens.business

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
