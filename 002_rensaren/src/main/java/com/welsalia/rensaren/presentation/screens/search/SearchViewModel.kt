/*
 * Runs a paged search and publishes each step as an immutable SearchUiState through a read-only
 * StateFlow. Typed text goes through onQueryChange, which waits and then calls search(true) to
 * start again from page 1. loadMore advances currentPage and calls search(false) to append the
 * next page. Every fetch runs in one shared job, so starting a new one cancels the previous one.
 * Each state change replaces the whole value with a copy of the current one.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    private val defaulterRepository: DefaulterRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * Shared by the debounced and the direct search paths, so launching either one cancels any
     * fetch or pending delay that is still running.
     */
    private var searchJob: Job? = null

    /**
     * Called when user types in the search box.
     * Debounces rapid keystrokes by 600ms before searching.
     */
    fun onQueryChange(query: String) {
        _uiState.value = _uiState.value.copy(query = query, error = null)
        // A blank query cancels any pending search and empties the results, setting hasSearched
        // back to false as it was before the first search.
        if (query.isBlank()) {
            searchJob?.cancel()
            _uiState.value = _uiState.value.copy(results = emptyList(), isLoading = false, isLoadingMore = false, hasSearched = false)
            return
        }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(600) // debounce
            search(true)
        }
    }

    fun search(reset: Boolean = true) {
        // Trimmed only for the request; the state keeps the text exactly as typed.
        val q = _uiState.value.query.trim()
        if (q.isBlank()) return

        // Reset on new search
        if (reset) {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null,
                results = emptyList(),
                currentPage = 1,
                hasNextPage = false
            )
        } else {
            // Paging is refused while a page is already loading or the last response was short, so
            // repeated scroll triggers send only one request.
            if (_uiState.value.isLoadingMore || !_uiState.value.hasNextPage) return
            _uiState.value = _uiState.value.copy(isLoadingMore = true)
        }

        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Read when the coroutine runs, after loadMore has already raised currentPage; for
            // example, loadMore moves it from 1 to 2 and this fetches page 2.
            val page = if (reset) 1 else _uiState.value.currentPage
            val result = defaulterRepository.searchDefaulters(q, page)
            when (result) {
                is Result.Success -> {
                    // Appends to the results as they stand when the request returns; a reset
                    // starts from empty. The server sends no page count, so a full page (the
                    // repository's 20) means another may follow.
                    val existing = if (reset) emptyList() else _uiState.value.results
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = null,
                        results = existing + result.data,
                        hasSearched = true,
                        hasNextPage = result.data.size >= Constants.DEFAULT_PAGE_SIZE
                    )
                }
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = result.message,
                        currentPage = if (reset) 1 else page - 1,
                        hasSearched = true
                    )
                }
                else -> {}
            }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        if (state.hasNextPage && !state.isLoadingMore) {
            _uiState.value = state.copy(currentPage = state.currentPage + 1)
            search(false)
        }
    }

    fun clearQuery() {
        searchJob?.cancel()
        // Restores every field to its default, dropping results, errors and paging all at once.
        _uiState.value = SearchUiState()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

}
