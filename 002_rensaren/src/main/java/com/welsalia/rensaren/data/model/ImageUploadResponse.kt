/*
 * Decodes a JSON object's "url" field into a single string value.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImageUploadResponse(@SerialName("url") val url: String)
