/*
 * Maps a list index to a lazy-list key by applying key to the customer at that index.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.model.CustomerModel

class ReportCustomerPickerKey(
    private val key: (CustomerModel) -> Any,
    private val items: List<CustomerModel>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
