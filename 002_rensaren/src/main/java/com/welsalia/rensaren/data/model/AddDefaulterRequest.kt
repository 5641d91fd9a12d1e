/*
 * Carries the data for adding a defaulter: contact details, optional identity numbers, a note, the
 * amounts owed and any files.
 */
package com.welsalia.rensaren.data.model

/**
 * Callers may leave out profileImage and attachments, which then default to no image and an empty
 * list.
 */
data class AddDefaulterRequest(
    val name: String,
    val address: String?,
    val phone: String,
    val aadharNumber: String?,
    val panNumber: String?,
    val note: String,
    val defaultedAmount: Double,
    val totalAmountDue: Double,
    val profileImage: AttachmentFile? = null,
    val attachments: List<AttachmentFile> = emptyList()
)
