package com.welsalia.rensaren.presentation.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welsalia.rensaren.data.model.DefaulterStatus
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// === VIEW MODEL ===
class HomeViewModel(
    private val defaulterRepository: DefaulterRepository,
    private val prefs: SharedPrefs
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        loadDefaulters(reset = true)
    }

    fun selectTab(tab: DefaulterStatus) {
        // Re-selecting the current tab does nothing, so the loaded list and page are kept.
        if (_uiState.value.selectedTab == tab) return
        _uiState.value = _uiState.value.copy(
            selectedTab = tab
        )
        loadDefaulters(reset = true)
    }

    fun loadDefaulters(reset: Boolean = false) {
        // Non-owners get a default state, which drops any loaded list, and no request is made.
        if (!prefs.isBusinessOwner) {
            _uiState.value = HomeUiState()
            return
        }
        val state = _uiState.value
        if (reset) {
            // A reset restarts at page 1 with an empty list before fetching.
            _uiState.value = state.copy(isLoading = true, error = null, defaulters = emptyList(), currentPage = 1, hasNextPage = false)
        } else {
            // Stops overlapping page loads and loading past the last page.
            if (state.isLoadingMore || !state.hasNextPage) return
            _uiState.value = state.copy(isLoadingMore = true)
        }

        viewModelScope.launch {
            // Read after the flags above are set, so the page is the one chosen by reset or
            // loadMore.
            val current = _uiState.value
            try {
                val page = defaulterRepository.getDefaulters(
                    status = current.selectedTab,
                    page = current.currentPage
                )
                // Reads the state again rather than using current, so edits made during the fetch
                // are kept. A reset replaces the list; otherwise the page is appended.
                _uiState.value = _uiState.value.copy(
                    defaulters = if (reset) page.items else _uiState.value.defaulters + page.items,
                    isLoading = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    hasNextPage = page.hasNextPage
                )
            } catch (e: Exception) {
                // Already loaded defaulters stay visible on failure. The error may be null if the
                // exception has no message.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    error = e.message
                )
            }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        if (state.hasNextPage && !state.isLoadingMore) {
            // Bump the page before loading, because loadDefaulters fetches whatever currentPage
            // holds.
            _uiState.value = state.copy(currentPage = state.currentPage + 1)
            loadDefaulters(reset = false)
        }
    }

    fun refresh() {
        _uiState.value = _uiState.value.copy(isRefreshing = true)
        loadDefaulters(reset = true)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
