/*
 * Maps a list index to a content type by applying contentType to the customer at that index.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.model.CustomerModel

class ReportCustomerPickerContentType(
    private val contentType: (CustomerModel) -> Any?,
    private val items: List<CustomerModel>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
