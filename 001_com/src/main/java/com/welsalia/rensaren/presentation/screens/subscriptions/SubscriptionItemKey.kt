/*
 * Turns a per-item key function into an index-based one; unlike content type, the key must never
 * be null.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import com.welsalia.rensaren.data.model.SubscriptionItem

internal class SubscriptionItemKey(
    private val key: (SubscriptionItem) -> Any,
    private val items: List<SubscriptionItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
