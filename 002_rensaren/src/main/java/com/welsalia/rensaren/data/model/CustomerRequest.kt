/*
 * Serializable customer payload in which only the name is required.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; they then become null, or zero for the
 * opening balance.
 */
@Serializable
data class CustomerRequest(
    val name: String,
    val photoFile: AttachmentFile? = null,
    val address: String? = null,
    val state: String? = null,
    val group: String? = null,
    val mobileNo: String? = null,
    val adharNo: String? = null,
    val gstNo: String? = null,
    val openingBalance: Double = 0.0,
)
