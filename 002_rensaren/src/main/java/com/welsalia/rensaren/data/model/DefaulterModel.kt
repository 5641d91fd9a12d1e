/*
 * Holds one defaulter record decoded from JSON, with the "_id" key mapped to id, and derives
 * status checks and a settlement fee from its fields.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON; the others must be present to decode.
 */
@Serializable
data class DefaulterModel(
    @SerialName("_id") val id: String,
    val addedBy: String? = null,
    val name: String,
    val address: String? = null,
    val phone: String,
    val aadharNumber: String? = null,
    val panNumber: String? = null,
    val note: String? = null,
    val profileImage: String? = null,
    val defaultedAmount: Double,
    val totalAmountDue: Double,
    val attachments: List<String> = emptyList(),
    val status: String = "pending", // pending, approved, settled, closed
    val settlement: SettlementModel? = null,
    val publisherInfo: PublisherInfo? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
) {
    /**
     * Exact, case-sensitive matches, so any other status string makes all four checks false.
     */
    fun isSettled(): Boolean = status == "settled"
    fun isPending(): Boolean = status == "pending"
    fun isApproved(): Boolean = status == "approved"
    fun isClosed(): Boolean = status == "closed"
    
    /**
     * Based on defaultedAmount rather than totalAmountDue, for example 5000.0 gives 500.0.
     */
    fun getSettlementFeeAmount(): Double {
        return defaultedAmount * 0.10 // 10% of the defaulted amount
    }
}
