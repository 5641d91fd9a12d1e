package com.welsalia.rensaren.presentation.screens.business

// Maps an item index to the content type the given lambda derives from the item at that index.
class CustomerContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; equal types let items reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
