/*
 * Holds one draft bill line with quantity and rate as raw text; company and batch default to the
 * product's values or empty, and expiry keeps only its first ten characters.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.model.ProductModel

internal data class DraftBillRow(
    val product: ProductModel,
    val quantity: String = "1",
    val rate: String,
    val company: String = product.companyName ?: "",
    val batch: String = product.batchNumber ?: "",
    val expiry: String = product.expiryDate?.take(10) ?: "",
    val expanded: Boolean = false,
    val stockKnown: Boolean = true,
)
