/*
 * Serializable holder for one string id, encoded as an object with a single id field.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportIdentifier(val id: String)
