/*
 * Turns a per-item key function into an index-based one over a given list.
 */
package com.welsalia.rensaren.presentation.screens.business

class ItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
