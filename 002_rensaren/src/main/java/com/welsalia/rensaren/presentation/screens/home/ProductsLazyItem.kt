/*
 * Wraps the inventory section in an AppSurfaceCard so it can be passed directly as lazy list item
 * content, forwarding its state and both product callbacks unchanged to ProductsSurfaceContent.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

internal class ProductsLazyItem(
    private val state: BusinessUiState,
    private val screen: HomeScreen,
    private val onEditProduct: (ProductModel) -> Unit,
    private val onDeleteProduct: (ProductModel) -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The card's content receiver is the ColumnScope that ProductsSurfaceContent needs, so
        // `this` is handed to invoke; the LazyItemScope itself goes unused.
        AppSurfaceCard {
            ProductsSurfaceContent(
                state = state,
                screen = screen,
                onEditProduct = onEditProduct,
                onDeleteProduct = onDeleteProduct
            ).invoke(this)
        }
    }
}
