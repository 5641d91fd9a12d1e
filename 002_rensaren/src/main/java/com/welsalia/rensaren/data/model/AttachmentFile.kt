/*
 * Serializable attachment: raw bytes plus the MIME type and file name.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentFile(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String
)
