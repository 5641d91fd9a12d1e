/*
 * Turns a per-item content-type function into an index-based one by looking up the item at that
 * index.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import com.welsalia.rensaren.data.model.SubscriptionItem

internal class SubscriptionItemContentType(
    private val contentType: (SubscriptionItem) -> Any?,
    private val items: List<SubscriptionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
