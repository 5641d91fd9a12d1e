package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlin.collections.lastOrNull

// Loads the next page once the last visible item is within three items of the end.
internal suspend fun loadMoreEffect(
    listState: LazyListState,
    viewModel: SearchViewModel,
    uiStateDelegate: State<SearchUiState>,
) {
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    // With 20 results, this loads once item 17 is visible. With three or fewer results, the size
    // check always passes.
    if (lastVisible >= uiStateDelegate.value.results.size - 3 && uiStateDelegate.value.hasNextPage) {
        viewModel.loadMore()
    }
}
