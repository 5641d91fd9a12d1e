/*
 * Renders the inventory section from BusinessUiState.products: a header with the product count,
 * then either a placeholder line for an empty list or one management row per product. Rows are
 * drawn by HomeScreen.ProductManagementRow, with edit and delete callbacks bound to that row's
 * product. A low-stock note follows any product whose isLowStock() is true.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

internal class ProductsSurfaceContent(
    private val state: BusinessUiState,
    private val screen: HomeScreen,
    private val onEditProduct: (ProductModel) -> Unit,
    private val onDeleteProduct: (ProductModel) -> Unit
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The subtitle is the raw list size, so three products give "3 products".
        AppSectionHeader(title = "Inventory", subtitle = "${state.products.size} products")
        Spacer(modifier = Modifier.height(12.dp))
        if (state.products.isEmpty()) {
            Text(
                text = "Products will appear here after creation.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // forEach emits every row inside this single column, so all products are composed
            // together rather than lazily one by one.
            state.products.forEach { product ->
                // Callbacks are remembered per product so each row keeps stable lambdas
                val editProduct = remember(onEditProduct, product) { { onEditProduct(product) } }
                // Keys are compared by equality, so the lambda is rebuilt only when the callback
                // or that product changes.
                val deleteProduct = remember(onDeleteProduct, product) { { onDeleteProduct(product) } }

                screen.ProductManagementRow(
                    product = product,
                    onEdit = editProduct,
                    onDelete = deleteProduct
                )
                // Only low-stock products get this extra line, placed 6 dp below their row.
                if (product.isLowStock()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Low stock alert active",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // This 10 dp gap follows every product, including the last.
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}
