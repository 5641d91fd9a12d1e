package com.welsalia.rensaren.presentation.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.DefaulterStatus
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.presentation.util.ReportFileManager
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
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

    private var searchJob: Job? = null
    private var loadJob: Job? = null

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

        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Read after the flags above are set, so the page is the one chosen by reset or
            // loadMore.
            val current = _uiState.value
            val query = current.defaulterQuery.trim()
            // A query searches all statuses through the search endpoint; the tab applies only to
            // the plain list.
            val result = if (query.isBlank()) {
                defaulterRepository.listDefaulters(status = current.selectedTab.value, page = current.currentPage)
            } else {
                defaulterRepository.searchDefaulters(query, page = current.currentPage)
            }
            ensureActive()
            when (result) {
                is Result.Success -> {
                    val items = result.data
                    // Reads the state again rather than using current, so edits made during the
                    // fetch are kept. A reset replaces the list; otherwise the page is appended.
                    // The server sends no page count, so a full page (the repository's 20) means
                    // another may follow.
                    _uiState.value = _uiState.value.copy(
                        defaulters = if (reset) items else _uiState.value.defaulters + items,
                        isLoading = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        hasNextPage = items.size >= DEFAULTER_PAGE_SIZE
                    )
                }
                is Result.Error -> {
                    // Already loaded defaulters stay visible on failure.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        currentPage = if (reset) _uiState.value.currentPage else _uiState.value.currentPage - 1,
                        error = result.message
                    )
                }
                else -> _uiState.value = _uiState.value.copy(isLoading = false, isLoadingMore = false, isRefreshing = false)
            }
        }
    }

    /**
     * Keeps the query and reloads page 1 once typing pauses for 600 ms, like SearchViewModel. A
     * blank query returns to the list of the selected tab.
     */
    fun searchDefaulters(query: String) {
        _uiState.value = _uiState.value.copy(defaulterQuery = query)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(600)
            loadDefaulters(reset = true)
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

    /**
     * Asks the user where to save the defaulters loaded so far (not further pages) as CSV,
     * suggesting Defaulters_<tab>.csv. A cancelled dialog changes nothing; otherwise the outcome
     * is reported in exportMessage or error.
     */
    fun exportDefaultersCsv() {
        val state = _uiState.value
        viewModelScope.launch {
            val outcome = runCatching {
                ReportFileManager().save(
                    bytes = defaultersCsv(state.defaulters).toByteArray(),
                    name = "Defaulters_${state.selectedTab.value}.csv",
                    mime = "text/csv",
                    share = false,
                    label = "Defaulters",
                )
            }
            outcome.fold(
                onSuccess = { saved -> if (saved != null) _uiState.value = _uiState.value.copy(exportMessage = saved, error = null) },
                onFailure = { _uiState.value = _uiState.value.copy(exportMessage = null, error = it.message ?: "Unable to export defaulters") }
            )
        }
    }

    private companion object {
        const val DEFAULTER_PAGE_SIZE = 20
    }
}

/**
 * One header row and one row per defaulter. Every field is quoted, with inner quotes doubled.
 */
private fun defaultersCsv(defaulters: List<DefaulterModel>): String {
    fun cell(value: Any?) = "\"" + (value?.toString() ?: "").replace("\"", "\"\"") + "\""
    val header = listOf("Name", "Phone", "Address", "Status", "Defaulted amount", "Total amount due", "Added on")
    val rows = defaulters.map {
        listOf(it.name, it.phone, it.address, it.status, it.defaultedAmount, it.totalAmountDue, it.createdAt)
    }
    return (listOf(header) + rows).joinToString("\n") { row -> row.joinToString(",") { cell(it) } } + "\n"
}
