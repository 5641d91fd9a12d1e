/*
 * Staff member decoded from JSON; its id comes from the "_id" key, and missing phone, role, salary
 * or status take defaults.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffMemberModel(
    @SerialName("_id") val id: String,
    val name: String,
    val phone: String? = null,
    val role: String = "Staff",
    val salary: Double = 0.0,
    val status: String = "active"
)
