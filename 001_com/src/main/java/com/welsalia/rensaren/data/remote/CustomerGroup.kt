/*
 * Immutable data record for one customer group, which kotlinx.serialization can encode and decode.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CustomerGroup(
    val value: String,
    val label: String,
    val count: Int,
)
