package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.DefaulterStatus

/**
 * Defaulter list state of the home screen. currentPage starts at 1; isLoading covers page 1,
 * isLoadingMore an appended page and isRefreshing a pull to refresh. A blank defaulterQuery lists
 * by selectedTab; otherwise the list holds search results.
 */
data class HomeUiState(
    val selectedTab: DefaulterStatus = DefaulterStatus.ALL,
    val defaulterQuery: String = "",
    val defaulters: List<DefaulterModel> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val exportMessage: String? = null,
    val currentPage: Int = 1,
    val hasNextPage: Boolean = false,
)
