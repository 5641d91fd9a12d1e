/*
 * Binds one customer to an id-taking open callback, giving a no-argument function that passes that
 * customer's id.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.model.OutstandingCustomerModel

private class OpenCustomerAction(
    private val onCustomerOpen: (String) -> Unit,
    private val customer: OutstandingCustomerModel,
) : () -> Unit {
    override fun invoke() {
        onCustomerOpen(customer.customerId)
    }
}
