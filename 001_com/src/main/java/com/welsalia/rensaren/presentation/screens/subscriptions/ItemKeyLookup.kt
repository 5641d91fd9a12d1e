/*
 * Maps an index to the non-null key(items[index]), where the index must lie within items.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
