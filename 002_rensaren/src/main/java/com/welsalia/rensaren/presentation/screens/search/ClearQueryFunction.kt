/*
 * Wraps a view model as a no-argument function that clears its query.
 */
package com.welsalia.rensaren.presentation.screens.search

class ClearQueryFunction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearQuery()
}
