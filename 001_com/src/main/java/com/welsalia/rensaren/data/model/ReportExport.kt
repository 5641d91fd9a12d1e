/*
 * Serializable record of a report export job, its progress and its outcome.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be missing from decoded input.
 */
@Serializable
data class ReportExport(
    val id: String,
    val format: String,
    val status: String,
    val processed: Int = 0,
    val fileName: String? = null,
    val mime: String? = null,
    val error: String? = null,
)
