/*
 * Wraps HomeViewModel.loadMore as a no-argument function object.
 */
package com.welsalia.rensaren.presentation.screens.home

internal class LoadMoreRef(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
