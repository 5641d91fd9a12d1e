/*
 * Serializable payload that carries only the requested report export format.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportExportRequest(val format: String)
