/*
 * Shows a defaulter search. The list holds the query header, then an error banner, then a loading
 * or empty state, then the result cards, then a trailing spinner while another page loads. State
 * comes from SearchViewModel's uiState flow. The screen reads it for layout and hands the same
 * State holder to SearchHeader and loadMoreEffect, so all three see one source. Two effects run
 * beside the layout: one focuses the field on entry, and one calls loadMoreEffect whenever the
 * last visible index, the result count or hasNextPage changes. Tapping a card pushes
 * DefaulterDetailScreen with that defaulter's id.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailScreen
import com.welsalia.rensaren.presentation.util.formatCurrency
import org.koin.compose.koinInject

/**
 * Searches defaulters by name or phone as the user types; more results load as the list nears its
 * end, and a result opens its detail.
 */
class SearchScreen : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinInject<SearchViewModel>()
        // The State holder is kept, not just its value, so the header and loadMoreEffect read the
        // latest state themselves instead of a snapshot from this composition.
        val uiStateHolder = viewModel.uiState.collectAsState()
        val uiState = uiStateHolder.value
        val focusRequester = remember { FocusRequester() }
        val listState = rememberLazyListState()
        // derivedStateOf turns every scroll frame into a change only when the last visible index
        // changes, so the effect below restarts per newly visible item, not per pixel. It is null
        // while nothing is laid out.
        val lastVisible = remember(listState) {
            derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
        }

        // Focus goes to the field on entry; before the field is attached the request fails and
        // is skipped.
        LaunchedEffect(focusRequester) { runCatching { focusRequestEffect(focusRequester) } }
        // Restarting on these three keys recalls loadMoreEffect after a scroll, after a page
        // arrives, or when paging ends. For example, scrolling the last visible index from 18 to
        // 19 relaunches it once.
        LaunchedEffect(lastVisible.value, uiState.results.size, uiState.hasNextPage) {
            loadMoreEffect(listState, viewModel, uiStateHolder)
        }

        // The top bar and header are remembered per dependency, so recomposition reuses the same
        // objects.
        val topBar = remember(navigator) { SearchTopBar(navigator) }
        val header = remember(viewModel, focusRequester, uiStateHolder) {
            SearchHeader(viewModel, focusRequester, uiStateHolder)
        }
        Scaffold(topBar = { topBar() }) { padding ->
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { header(this) }
                // The error row sits directly under the header and is dismissed through
                // clearError.
                if (uiState.error != null) {
                    item {
                        Box(Modifier.padding(horizontal = 20.dp)) {
                            ErrorBanner(uiState.error, onDismiss = viewModel::clearError)
                        }
                    }
                }
                // Initial loading takes precedence, so no empty state shows while isLoading is
                // set. The empty state needs a finished search, zero results and no error, so an
                // error is never also reported as "no matches".
                if (uiState.isLoading) {
                    item { Loading() }
                } else if (uiState.hasSearched && uiState.results.isEmpty() && uiState.error == null) {
                    item {
                        // The query is trimmed for display, so "  ann " reads as "ann".
                        EmptyState(
                            title = "No defaulters found",
                            subtitle = "No defaulter matches \"${uiState.query.trim()}\".",
                            icon = Icons.Default.Search,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Rows are keyed by defaulter id, so ids must be unique across loaded pages. A
                // repeated id makes LazyColumn throw.
                items(uiState.results, key = { it.id }) { defaulter ->
                    val result = remember(defaulter) { MobileSearchResultContent(defaulter, this@SearchScreen) }
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .clickable { navigator.push(DefaulterDetailScreen(defaulter.id)) },
                    ) {
                        // result was remembered per defaulter, so the same object is reused across
                        // recompositions until that defaulter value changes.
                        with(result) { Content() }
                    }
                }
                // The paging spinner goes after the results and depends only on isLoadingMore, not
                // isLoading.
                if (uiState.isLoadingMore) item { Loading() }
            }
        }
    }

    /**
     * A shared spinner row, used both for the first load and for further pages.
     */
    @Composable
    private fun Loading() {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp))
        }
    }

    /**
     * The icon and text share onSurfaceVariant. The icon has no content description, so
     * accessibility services read only the text.
     */
    @Composable
    internal fun SearchMetadata(icon: ImageVector, text: String) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The amount a defaulter owes: label and figure side by side, stacked when the card is narrow.
 */
@Composable
internal fun BoxWithConstraintsScope.asAmountDueHeader(defaulter: DefaulterModel) {
    // The label and amount are defined once as lambdas, so both layouts below show identical
    // content.
    val label: @Composable () -> Unit = {
        Text("Amount due", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val amount: @Composable () -> Unit = {
        Text(
            formatCurrency(defaulter.totalAmountDue),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // maxWidth comes from the enclosing BoxWithConstraints. For example, a 240 dp card stacks the
    // label over the amount, while a 320 dp card puts them at opposite ends of one row.
    if (maxWidth < 280.dp) {
        Column { label(); amount() }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            label(); amount()
        }
    }
}
