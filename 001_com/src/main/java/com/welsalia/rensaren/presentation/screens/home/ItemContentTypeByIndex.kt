package com.welsalia.rensaren.presentation.screens.home

/** Resolves the content type of the item at the given list index. */
class ItemContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The same index rule applies here, and unlike the key, the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
