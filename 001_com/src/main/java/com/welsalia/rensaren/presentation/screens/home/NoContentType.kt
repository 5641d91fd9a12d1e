package com.welsalia.rensaren.presentation.screens.home

/** Default content type for list items: every item maps to null. */
object NoContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
