/*
 * Jumps the list to its first item without animation, from a coroutine.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopLabel(scroll: LazyListState) {
    scroll.scrollToItem(0)
}
