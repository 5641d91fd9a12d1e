package com.welsalia.rensaren.presentation.screens.search

/**
 * Bound reference to onQueryChange on the given view model.
 */
class QueryChangeFunction(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(p0: String) = viewModel.onQueryChange(p0)
}
