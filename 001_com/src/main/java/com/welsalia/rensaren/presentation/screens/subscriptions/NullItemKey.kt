/*
 * Returns null for every item, and its type fits ItemContentTypeLookup's contentType.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
