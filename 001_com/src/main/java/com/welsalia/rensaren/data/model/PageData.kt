package com.welsalia.rensaren.data.model

/** One page of a list with the meta the server sent beside it. */
data class PageData<T>(val items: List<T>, val meta: PaginationMeta?)
