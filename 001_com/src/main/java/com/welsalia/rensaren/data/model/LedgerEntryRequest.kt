package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class LedgerEntryRequest(
    val type: String,
    val amount: Double,
    val note: String? = null,
    val date: String? = null,
    val requestId: String? = null,
    // Attachments are kept out of the serialized JSON.
    @Transient val photos: List<AttachmentFile> = emptyList(),
)
