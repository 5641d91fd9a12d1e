package com.welsalia.rensaren.presentation.screens.business

// Maps an item index to the key the given lambda derives from the item at that index.
class CustomerKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Lazy lists require these keys to be unique; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
