/*
 * Serializable staff payload without id or status; phone, role and salary fall back to defaults
 * when omitted.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StaffRequest(
    val name: String,
    val phone: String? = null,
    val role: String = "Staff",
    val salary: Double = 0.0
)
