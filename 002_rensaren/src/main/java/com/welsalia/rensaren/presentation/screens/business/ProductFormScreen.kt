/*
 * Shows a Compose form for creating a product, or editing one when a product is passed in. Each
 * field is held as a string in local state, seeded from the product. A confirm dialog's button
 * receives every value together with the shared BusinessViewModel. The screen then watches the
 * view model's uiState. A non-blank message runs onSaved, clears the message and pops the screen.
 * An error is shown in a snackbar. The two date fields are set only through a date picker dialog,
 * which records which field it is editing.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.model.ProductModel

import org.koin.compose.koinInject

/**
 * A null product puts the form in create mode; onSaved, if given, runs before the screen is
 * popped.
 */
class ProductFormScreen(
    private val product: ProductModel? = null,
    private val onSaved: (() -> Unit)? = null
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: BusinessViewModel = koinInject()
        val state by viewModel.uiState.collectAsState()
        val isEdit = product != null

        // remember has no key, so these initial values are read from product only the first time
        // Content enters composition.
        var name by remember { mutableStateOf(product?.name.orEmpty()) }
        var companyName by remember { mutableStateOf(product?.companyName.orEmpty()) }
        var category by remember { mutableStateOf(product?.category?.name.orEmpty()) }
        // A zero or negative price is shown as an empty field rather than "0", unlike costPrice,
        // which is shown as stored.
        var price by remember { mutableStateOf(product?.price?.takeIf { it > 0 }?.toString().orEmpty()) }
        var salePrice by remember { mutableStateOf(product?.salePrice?.takeIf { it > 0 }?.toString().orEmpty()) }
        var costPrice by remember { mutableStateOf(product?.costPrice?.toString().orEmpty()) }
        var hsnCode by remember { mutableStateOf(product?.hsnCode.orEmpty()) }
        var gstPercent by remember { mutableStateOf(product?.gstPercent?.toString().orEmpty()) }
        // Without a product the GST mode starts as "included".
        var gstMode by remember { mutableStateOf(product?.gstMode ?: "included") }
        // previousStock falls back to "0" and lowStockThreshold to "5" when the product has no
        // value.
        var previousStock by remember { mutableStateOf(product?.previousStock?.toString().orEmpty().ifBlank { "0" }) }
        var lowStockThreshold by remember { mutableStateOf(product?.lowStockThreshold?.toString().orEmpty().ifBlank { "5" }) }
        // take(10) keeps the first ten characters, which is the YYYY-MM-DD part of a longer
        // timestamp string.
        var manufacturingDate by remember { mutableStateOf(product?.manufacturingDate.orEmpty().take(10)) }
        var expiryDate by remember { mutableStateOf(product?.expiryDate.orEmpty().take(10)) }
        var batchNumber by remember { mutableStateOf(product?.batchNumber.orEmpty()) }
        var showConfirmDialog by remember { mutableStateOf(false) }
        var gstModeMenuOpen by remember { mutableStateOf(false) }
        // "manufacturing" or "expiry" while the date picker is open, null otherwise
        var openDatePicker by remember { mutableStateOf<String?>(null) }
        // This is recomputed only when a date changes, and the first matching branch wins. A badly
        // formatted manufacturing date therefore hides any expiry problem. Comparing the strings
        // directly is valid once both are YYYY-MM-DD, because fixed-width ISO dates sort in
        // calendar order.
        val dateError = remember(manufacturingDate, expiryDate) {
            when {
                manufacturingDate.isNotBlank() && !isIsoDate(manufacturingDate) -> "Use YYYY-MM-DD for manufacturing date."
                expiryDate.isNotBlank() && !isIsoDate(expiryDate) -> "Use YYYY-MM-DD for expiry date."
                manufacturingDate.isNotBlank() && expiryDate.isNotBlank() && expiryDate < manufacturingDate -> "Expiry date cannot be before manufacturing date."
                else -> null
            }
        }

        // This is keyed on the message, so it runs whenever the message changes. Clearing the
        // message lets a later identical message fire again.
        LaunchedEffect(state.message) {
            if (!state.message.isNullOrBlank()) {
                onSaved?.invoke()
                viewModel.clearMessage()
                navigator.pop()
            }
        }

        val snackbarHost = remember {SnackbarHostState()}
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessage runs
        // only after that.
        LaunchedEffect(state.error){
            state.error?.let {
                snackbarHost.showSnackbar(it)
                viewModel.clearMessage()
            }
        }

        // The date fields get callbacks that open the picker rather than setters, so dates are
        // typed only through the dialog.
        Scaffold(
            snackbarHost = {
                SnackbarHostSlot(snackbarHost)
            }
        ) { innerPadding ->
            ScaffoldContent(innerPadding, isEdit, navigator, dateError, state, name, { name = it }, companyName, { companyName = it }, category, { category = it }, price, { price = it }, salePrice, { salePrice = it }, costPrice, { costPrice = it }, hsnCode, { hsnCode = it }, gstPercent, { gstPercent = it }, gstModeMenuOpen, { gstModeMenuOpen = it }, gstMode, { gstMode = it }, previousStock, { previousStock = it }, lowStockThreshold, { lowStockThreshold = it }, batchNumber, { batchNumber = it }, manufacturingDate, { openDatePicker = "manufacturing" }, expiryDate, { openDatePicker = "expiry" }, showConfirmDialog) { showConfirmDialog = it }
        }

        if (showConfirmDialog) {
            AlertDialog(
                onDismissRequest = { showConfirmDialog = false },
                confirmButton = { ConfirmButton(dateError, isEdit, viewModel, this@ProductFormScreen, showConfirmDialog,{showConfirmDialog=it}, name, companyName, category, price, salePrice, costPrice, hsnCode, gstPercent, gstMode, previousStock, lowStockThreshold, manufacturingDate, expiryDate, batchNumber) },
                dismissButton = { DismissButton(showConfirmDialog){ showConfirmDialog=it } },
                title = { DialogTitle(isEdit) },
                text = { DialogText(isEdit, name) }
            )
        }

        // Any value other than "manufacturing", including null, picks the expiry label, which is
        // unseen while the picker is closed.
        val datePickerLabel = if (openDatePicker == "manufacturing") "Select Manufacturing Date" else "Select Expiry Date"
        // The dialog is always composed and shown only while openDatePicker is set. onConfirm
        // writes the chosen value into the field named by openDatePicker and then closes the
        // picker.
        DatePickerDialogField(
            title = datePickerLabel,
            initialDate = when (openDatePicker) {
                "manufacturing" -> manufacturingDate
                "expiry" -> expiryDate
                else -> ""
            },
            visible = openDatePicker != null,
            onDismiss = {openDatePicker=null},
            onConfirm = { newValue ->
                when (openDatePicker) {
                    "manufacturing" -> manufacturingDate = newValue
                    "expiry" -> expiryDate = newValue
                }
                openDatePicker=null
            },
        )
    }
}
