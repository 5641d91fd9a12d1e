/*
 * Serializable data class holding a type, an id and an optional customer id that defaults to null.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportSource(val type: String, val id: String, val customerId: String? = null)
