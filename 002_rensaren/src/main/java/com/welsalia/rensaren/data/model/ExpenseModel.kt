/*
 * Serializable expense record whose id is read from and written to the "_id" field; paymentMode
 * defaults to "cash" when absent.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpenseModel(
    @SerialName("_id") val id: String,
    val title: String,
    val category: String,
    val amount: Double,
    val paymentMode: String = "cash"
)
