/*
 * Wraps the view model's refresh in a no-argument function for use as a plain callback.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

internal class RefreshBusinessAction(
    private val viewModel: BusinessViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
