/*
 * A key or content-type function that returns null for every item.
 */
package com.welsalia.rensaren.presentation.screens.home

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
