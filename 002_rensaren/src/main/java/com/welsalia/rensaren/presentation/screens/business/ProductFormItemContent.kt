/*
 * Supplies the product form as a single lazy-list item: invoke wraps a ProductFormCardContent in
 * an AppSurfaceCard and passes it every state holder this class received. The MutableState fields
 * are the same objects the caller holds, so edits made inside the card write straight into the
 * caller's state, while the read-only uiState lets the card follow business state changes.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.AppSurfaceCard

internal class ProductFormItemContent(
    private val isEdit: Boolean,
    private val dateError: String?,
    private val navigator: Navigator,
    private val name: MutableState<String>,
    private val companyName: MutableState<String>,
    private val category: MutableState<String>,
    private val price: MutableState<String>,
    private val salePrice: MutableState<String>,
    private val costPrice: MutableState<String>,
    private val hsnCode: MutableState<String>,
    private val gstPercent: MutableState<String>,
    private val gstModeExpanded: MutableState<Boolean>,
    private val gstMode: MutableState<String>,
    private val previousStock: MutableState<String>,
    private val lowStock: MutableState<String>,
    private val batchNumber: MutableState<String>,
    private val manufacturingDate: MutableState<String>,
    private val dateFieldType: MutableState<String>,
    private val expiryDate: MutableState<String>,
    private val showConfirmDialog: MutableState<Boolean>,
    private val uiState: State<BusinessUiState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The arguments are positional, so their order must match ProductFormCardContent's
        // parameters. Most are MutableState<String>, so swapping two of them would still compile
        // but would bind the wrong fields.
        AppSurfaceCard(
            content = ProductFormCardContent(
                isEdit, dateError, navigator, name, companyName,
                category, price, salePrice, costPrice, hsnCode,
                gstPercent, gstModeExpanded, gstMode, previousStock,
                lowStock, batchNumber, manufacturingDate, dateFieldType,
                expiryDate, showConfirmDialog, uiState,
            ),
        )
    }
}
