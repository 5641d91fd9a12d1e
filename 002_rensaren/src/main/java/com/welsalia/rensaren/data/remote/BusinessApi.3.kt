/*
 * Declares a class with one suspend call returning a product list wrapped in Result, taking a
 * lowStock flag that defaults to false.
 */
package com.welsalia.rensaren.data.remote

class BusinessApi {

    // ---------- Products ----------
    suspend fun listProducts(lowStock: Boolean = false): Result<List<ProductModel>> =
        TODO()
}
