package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Bill reference with its server id, bill number and bill type. */
@Serializable
data class LedgerBillModel(
    @SerialName("_id") val id: String,
    val billNumber: String? = null,
    val billType: String? = null
)
