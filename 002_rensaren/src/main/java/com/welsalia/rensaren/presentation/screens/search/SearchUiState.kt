/*
 * Holds one immutable snapshot of the search screen: the query text, the results gathered from
 * every page loaded so far, loading and error flags, and the paging position.
 */
package com.welsalia.rensaren.presentation.screens.search

import com.welsalia.rensaren.data.model.DefaulterModel

data class SearchUiState(
    val query: String = "",
    val results: List<DefaulterModel> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasSearched: Boolean = false,
    val currentPage: Int = 1,
    val hasNextPage: Boolean = false,
    val isLoadingMore: Boolean = false
)
