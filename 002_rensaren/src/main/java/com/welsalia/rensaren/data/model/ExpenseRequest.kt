/*
 * Serializable expense record whose paymentMode is "cash" unless the caller passes another value.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseRequest(
    val title: String,
    val category: String,
    val amount: Double,
    val paymentMode: String = "cash",
)
