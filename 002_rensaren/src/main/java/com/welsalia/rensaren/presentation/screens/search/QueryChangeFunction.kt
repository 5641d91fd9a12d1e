package com.welsalia.rensaren.presentation.screens.search

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onQueryChange; arity 1 and the signature string must match that method.
 */
class QueryChangeFunction(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        SearchViewModel::class.java,
        "onQueryChange",
        "onQueryChange(Ljava/lang/String;)V",
        0),
    Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as SearchViewModel).onQueryChange(p0)
}
