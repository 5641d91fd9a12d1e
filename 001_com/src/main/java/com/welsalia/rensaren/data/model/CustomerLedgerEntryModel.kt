package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and type lack defaults, so decoding fails when either key is absent; any other missing
 * field falls back to zero, null or an empty photo list.
 */
@Serializable
data class CustomerLedgerEntryModel(
    @SerialName("__v") val version: Int = 0,
    @SerialName("_id") val id: String,
    @SerialName("type") val type: String,
    @SerialName("amount") val amount: Double = 0.0,
    @SerialName("balanceDelta") val balanceDelta: Double = 0.0,
    @SerialName("note") val note: String? = null,
    @SerialName("bill") val bill: LedgerBillModel? = null,
    @SerialName("createdAt") val createdAt: String? = null,

    @SerialName("cashIn") val cashIn: Double = 0.0,
    @SerialName("cashOut") val cashOut: Double = 0.0,
    @SerialName("runningBalance") val runningBalance: Double? = null,
    @SerialName("paymentMode") val paymentMode: String? = null,

    @SerialName("status") val status: String? = null,
    @SerialName("warning") val warning: String? = null,

    @SerialName("photos") val photos: List<LedgerPhotoModel> = emptyList(),

    // Who recorded the entry, and when and by whom it was last edited (none: never edited).
    @SerialName("addedBy") val addedBy: LedgerActorModel = LedgerActorModel(),
    @SerialName("updatedAt") val updatedAt: String? = null,
    @SerialName("updatedBy") val updatedBy: LedgerActorModel? = null,
)

/** A person named on a ledger entry; a blank name when the server sends none. */
@Serializable
data class LedgerActorModel(
    @SerialName("name") val name: String = "",
)
