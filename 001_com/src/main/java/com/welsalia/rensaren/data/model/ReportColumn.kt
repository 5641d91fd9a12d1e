/*
 * Serializable report column description; a missing type field decodes as "text".
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportColumn(
    val key: String,
    val title: String,
    val type: String = "text"
)
