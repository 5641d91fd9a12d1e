/*
 * Loads the product's current record by id into Compose state, clearing the review and conflict
 * flags on success or showing the error message on failure.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState

import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.util.Result

internal suspend fun loadLatestStock(
    api: ManagementApi,
    product: ProductModel,
    latest: MutableState<ProductModel?>,
    review: MutableState<Boolean>,
    conflict: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // Results other than Success or Error change no state.
        when (val result = api.product(product.id)) {
            is Result.Success -> {
                latest.value = result.data
                review.value = false
                conflict.value = false
                // The error state also carries this success notice.
                error.value = "Latest stock loaded. Review your target quantity before confirming."
            }
            is Result.Error -> error.value = result.message
            else -> Unit
        }
    } finally {
        // Runs even if the call throws, so saving never stays on.
        saving.value = false
    }
}
