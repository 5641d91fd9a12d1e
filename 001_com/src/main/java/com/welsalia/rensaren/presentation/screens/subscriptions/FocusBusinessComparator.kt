/*
 * Sorts subscription items so those whose businessId matches the screen's focusBusinessId come
 * first, reading that id afresh on every comparison.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import com.welsalia.rensaren.data.model.SubscriptionItem
import kotlin.comparisons.compareValues

// Orders items of the focused business before all others.
internal class FocusBusinessComparator<T>(
    private val screen: SubscriptionsScreen,
) : Comparator<SubscriptionItem> {
    override fun compare(left: SubscriptionItem, right: SubscriptionItem): Int {
        // Focused items map to 0 and others to 1, so two items on the same side compare equal and
        // a stable sort keeps their order.
        val focusedOnTop = compareValues(
            if (left.businessId == screen.focusBusinessId) 0 else 1,
            if (right.businessId == screen.focusBusinessId) 0 else 1,
        )
        return focusedOnTop
    }
}
