package com.welsalia.rensaren.presentation.screens.search

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference to clearQuery on the given view model.
 */
class ClearQueryFunction(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        0, viewModel, SearchViewModel::class.java, "clearQuery", "clearQuery()V", 0
    ),
    Function0<Unit> {
    override fun invoke() = (receiver as SearchViewModel).clearQuery()
}
