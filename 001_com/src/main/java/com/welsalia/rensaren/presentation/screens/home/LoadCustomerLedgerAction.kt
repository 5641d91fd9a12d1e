/*
 * Wraps the business view model and one customer in a no-argument callback that asks the view
 * model to load that customer's ledger by id.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

private class LoadCustomerLedgerAction(
    private val viewModel: BusinessViewModel,
    private val customer: OutstandingCustomerModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadCustomerLedger(customer.customerId)
    }
}
