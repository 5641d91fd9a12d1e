package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

/**
 * Information about stock corrections
 */
@Serializable
data class StockCorrection(
    val expectedStock : Int,
    val stock : Int
)
