/*
 * Holds a category's id, name and product count.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * CategoryModelSerializer handles encoding and decoding instead of the generated serializer;
 * productCount defaults to 0.
 */
@Serializable(with = CategoryModelSerializer::class)
data class CategoryModel(
    @SerialName("_id")
    val id: String,
    @SerialName("name")
    val name: String,
    @SerialName("productCount")
    val productCount: Int = 0
)
