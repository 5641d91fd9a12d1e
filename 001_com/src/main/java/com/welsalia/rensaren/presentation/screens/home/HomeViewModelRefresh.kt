/*
 * Wraps HomeViewModel.refresh as a no-argument function value, calling it on each invocation.
 */
package com.welsalia.rensaren.presentation.screens.home

private class HomeViewModelRefresh(
    private val receiver: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
