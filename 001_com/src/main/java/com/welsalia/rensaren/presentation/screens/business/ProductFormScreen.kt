/*
 * Voyager screen that opens ProductEditor for the given product's id and closes itself when the
 * editor calls either callback.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.model.ProductModel

class ProductFormScreen(private val product: ProductModel? = null,
                        private val onSaved: (() -> Unit)? = null) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Only product?.id is forwarded, null when no product is given; onSaved runs before pop().
        ProductEditor(
            product?.id,
            { navigator.pop() },
            { onSaved?.invoke(); navigator.pop() }
        )
    }
}
