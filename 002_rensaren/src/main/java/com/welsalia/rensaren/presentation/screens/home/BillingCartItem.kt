package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.model.ProductModel

/** One line of the billing card's cart; the price stays text while it is being typed. */
internal data class BillingCartItem(
    val product: ProductModel,
    val quantity: Int,
    val unitPrice: String,
)
