/*
 * Wraps HomeViewModel.selectTab as a (DefaulterStatus) -> Unit object, passing each chosen status
 * straight through.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.model.DefaulterStatus

internal class SelectTabRef(
    private val viewModel: HomeViewModel,
) : (DefaulterStatus) -> Unit {
    override fun invoke(p1: DefaulterStatus) {
        viewModel.selectTab(p1)
    }
}
