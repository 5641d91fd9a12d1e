/*
 * Holds one customer's ledger (the customer, a balance and its entries) for kotlinx.serialization
 * under the keys customer, balance and entries.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without balance or entries decodes to 0.0 and an empty list, but customer is required;
 * balance is stored as given, not summed from entries.
 */
@Serializable
data class CustomerLedgerModel(
    @SerialName("customer")
    val customer: CustomerModel,
    @SerialName("balance")
    val balance: Double = 0.0,
    @SerialName("entries")
    val entries: List<CustomerLedgerEntryModel> = emptyList()
)
