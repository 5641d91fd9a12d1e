/*
 * Holds the home screen's paged list of defaulters for the selected status tab and exposes it
 * read-only through uiState. Every load goes through loadDefaulters. A reset clears the list and
 * fetches page 1, while loadMore advances currentPage and then appends the next page. Tab changes
 * and refresh both reset, which cancels any running load job, and the profile fetch at start never
 * touches the state.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.model.DefaulterStatus
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val defaulterRepository: DefaulterRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Kept so that a reset can cancel a fetch still in flight, whose result would otherwise land
     * on the new tab's list.
     */
    private var loadJob: Job? = null

    init {
        refreshUserProfile()
        loadDefaulters(reset = true)
    }

    fun selectTab(tab: DefaulterStatus) {
        // Reselecting the current tab does nothing, so the list is not reloaded.
        if (_uiState.value.selectedTab == tab) return
        _uiState.value = _uiState.value.copy(selectedTab = tab)
        loadDefaulters(reset = true)
    }

    fun loadDefaulters(reset: Boolean = false) {
        val currentState = _uiState.value

        if (reset) {
            loadJob?.cancel()
            _uiState.value = currentState.copy(
                isLoading = true,
                isLoadingMore = false,
                error = null,
                currentPage = 1,
                defaulters = emptyList(),
                hasNextPage = false
            )
        } else {
            if (currentState.isLoadingMore || !currentState.hasNextPage) return
            _uiState.value = currentState.copy(isLoadingMore = true)
        }

        loadJob = viewModelScope.launch {
            // A non-reset load fetches currentPage as it stands, so loadMore raises it before
            // calling; after page 2, loadMore sets 3 and this reads 3.
            val page = if (reset) 1 else _uiState.value.currentPage

            when (val result = defaulterRepository.listDefaulters(
                status = _uiState.value.selectedTab.value,
                page = page
            )) {
                is Result.Success -> {
                    val currentList = if (reset) emptyList() else _uiState.value.defaulters
                    // An empty page ends paging, so finding the last page takes one extra request.
                    val newList = currentList + result.data

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        defaulters = newList,
                        hasNextPage = result.data.isNotEmpty(),
                        error = null,
                        isRefreshing = false
                    )
                }
                is Result.Error -> {
                    // On failure the list is kept and the page counter steps back, so a failed
                    // page 3 leaves currentPage at 2 and the next loadMore asks for page 3 again.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = result.message,
                        currentPage = if (reset) 1 else page - 1,
                        isRefreshing = false
                    )
                }
                else -> {}
            }
        }
    }

    fun loadMore() {
        val currentState = _uiState.value
        if (currentState.hasNextPage && !currentState.isLoadingMore) {
            _uiState.value = currentState.copy(currentPage = currentState.currentPage + 1)
            loadDefaulters(reset = false)
        }
    }

    fun refresh() {
        // A reset does not change isRefreshing, so the flag stays on until a result branch clears
        // it.
        _uiState.value = _uiState.value.copy(isRefreshing = true)
        loadDefaulters(reset = true)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    private fun refreshUserProfile() {
        viewModelScope.launch {
            // The result of getProfile is dropped, and no uiState field is set from it.
            authRepository.getProfile()
        }
    }
}
