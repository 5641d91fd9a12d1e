/*
 * Serializable request body carrying how many add-ons to purchase.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseAddonRequest(val count: Int)
