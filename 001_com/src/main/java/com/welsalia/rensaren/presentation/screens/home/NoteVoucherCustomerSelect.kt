package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.model.CustomerModel

internal class NoteVoucherCustomerSelect(
    private val customer: CustomerModel,
    private val selectedCustomerId: MutableState<String>,
    private val customerSearch: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        selectedCustomerId.value = customer.id
        // Written directly, so the field's onValueChange, which would clear the new id, never
        // fires.
        customerSearch.value = ""
    }
}
