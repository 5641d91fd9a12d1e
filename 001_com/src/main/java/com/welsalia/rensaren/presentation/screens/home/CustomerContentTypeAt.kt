/*
 * Turns an index into the content type the function gives for that customer; an index outside the
 * list throws.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.model.CustomerModel

class CustomerContentTypeAt(
    private val contentType: (CustomerModel) -> Any?,
    private val items: List<CustomerModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
