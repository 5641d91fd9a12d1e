/*
 * Serializable record of one staff member's access switch, permission strings and version number.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StaffAccess(
    val id: String,
    val name: String,
    val phone: String,
    val accessEnabled: Boolean,
    val permissions: List<String> = emptyList(),
    val version: Int = 0,
)
