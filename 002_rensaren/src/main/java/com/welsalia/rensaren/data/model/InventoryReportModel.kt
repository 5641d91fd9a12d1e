/*
 * Carries two product lists decoded from JSON; a missing "lowStock" or "topSellers" key yields an
 * empty list.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InventoryReportModel(
    @SerialName("lowStock")
    val lowStock: List<ProductModel> = emptyList(),
    @SerialName("topSellers")
    val topSellers: List<ProductModel> = emptyList()
)
