/*
 * A key function that returns null for every customer group it receives.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.remote.CustomerGroup

private object ReportGroupPickerDefaultKey : (CustomerGroup) -> Any? {
    override fun invoke(group: CustomerGroup): Any? = null
}
