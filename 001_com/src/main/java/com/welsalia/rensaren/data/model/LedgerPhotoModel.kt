/*
 * Serializable record pairing a photo's id with its MIME type.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LedgerPhotoModel(
    val id: String,
    val mimeType: String,
)
