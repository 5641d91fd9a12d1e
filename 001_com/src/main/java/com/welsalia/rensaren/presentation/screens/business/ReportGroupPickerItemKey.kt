/*
 * Turns a per-group key function into a key lookup by index into a fixed group list.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.remote.CustomerGroup

private class ReportGroupPickerItemKey(
    private val key: (CustomerGroup) -> Any,
    private val items: List<CustomerGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
