/*
 * Serializable promotion whose JSON "_id" key fills id; a missing linkUrl or sortOrder becomes
 * null or 0.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Promotion(
    @SerialName("_id")
    val id: String,
    val title: String,
    val imageUrl: String,
    val linkUrl: String? = null,
    val sortOrder: Int = 0
)
