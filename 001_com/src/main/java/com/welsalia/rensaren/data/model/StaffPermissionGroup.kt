/*
 * Holds one permission group's key, display texts and actions, combined as "key.action".
 */
package com.welsalia.rensaren.data.model

data class StaffPermissionGroup(
    val key: String,
    val title: String,
    val description: String,
    val actions: List<String>,
)
