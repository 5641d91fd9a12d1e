/*
 * Shows one of four views from a loaded bill result: a spinner while loading, an error view with
 * retry, a notice with a Back button when the bill may not be edited, or the billing editor.
 * Reloads work by incrementing the shared reloadState counter, which the editor's key also reads.
 * Saving launches saveBill in the given scope and reports through the shared saving, dirty, error
 * and conflict states, which in turn gate further saves and the conflict banner.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.components.ErrorState
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the screen's state holders and dependencies so the body can be invoked with only the
 * scaffold padding. busy is a plain Boolean captured at construction, so it does not change for
 * the life of an instance.
 */
internal class BillEditScreenBody(
    private val prefs: SharedPrefs,
    private val resultState: MutableState<Result<BillModel>>,
    private val reloadState: MutableState<Int>,
    private val navigator: Navigator,
    private val busy: Boolean,
    private val editorViewModel: BusinessViewModel,
    private val editorState: State<BusinessUiState>,
    private val scope: CoroutineScope,
    private val repository: BusinessRepository,
    private val changes: com.welsalia.rensaren.util.TransactionChanges,
    private val conflictState: MutableState<Boolean>,
    private val dirtyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Assigned only in the Success branch; every other branch returns or throws, so bill is
        // definitely set below the when.
        val bill: BillModel

        val value = resultState.value

        when {

            value == Result.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
                return
            }

            value is Result.Error -> {
                val message = value.message
                ErrorState(
                    message,
                    {
                        // Incrementing rather than setting a flag gives each tap a new value, so
                        // repeated retries each count as a change.
                        reloadState.value = reloadState.value + 1
                    },
                    Modifier.fillMaxSize().padding(padding),
                )
                return
            }

            // Any result that is not Loading, Error or Success throws here instead of rendering.
            value !is Result.Success -> {
                throw NoWhenBranchMatchedException()
            }

            else -> {
                bill = (value as Result.Success).data
            }
        }
        // isNullOrBlank treats null, empty and whitespace-only products alike as missing.
        val invalidProduct = bill.items.any { it.product.isNullOrBlank() }
        // Editing is blocked for deleted bills, missing rights or item lists without unique products.
        if (bill.status == "cancelled" || !prefs.can("bills.edit") || !prefs.isUserVerified ||
            invalidProduct || bill.items.map {
            // A count mismatch means repeats: products A, A, B give 2 distinct values against 3
            // items, so the bill is blocked.
            it.product }.distinct().size != bill.items.size) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Checks run in the same order as the condition above, so the first failing reason
                // is shown. Both item-list problems fall through to the else message.
                Text(
                    when {
                        bill.status == "cancelled" ->
                            "This bill has been deleted and cannot be edited."

                        !prefs.can("bills.edit") -> "Your role cannot edit bills."
                        !prefs.isUserVerified ->
                            "Business approval is required to edit transactions."

                        else ->
                            "This older bill has missing or repeated product references. " +
                                    "Its item records need correction before it can be edited."
                    },
                )
                TextButton(onClick = { navigator.pop() }) { Text("Back") }
            }
            return
        }
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above the editor while a save has reported a conflict.
            if (conflictState.value) {
                Text(
                    "This bill changed elsewhere. Reload the latest bill before saving again.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                // Conflict, dirty and error are cleared before the counter is bumped, so the
                // recreated editor starts without the stale conflict state.
                TextButton(
                    onClick = {
                        conflictState.value = false
                        dirtyState.value = false
                        errorState.value = null
                        reloadState.value = reloadState.value + 1
                    },
                    enabled = !busy
                ) { Text("Reload") }
            }
            // The editor is recreated whenever the bill or the reload counter changes.
            key(bill.id, bill.version, reloadState.value) {
                // The editor gets a copy of the view model state with the bill list emptied,
                // isSaving taken from busy, and a local error from errorState overriding the view
                // model's error. onBillTypeChange does nothing, so the type stays the existing
                // bill's.
                BillingEditor(
                    state = editorState.value.copy(
                        bills = emptyList(),
                        isSaving = busy,
                        error = errorState.value
                            ?: editorState.value.error,
                    ),
                    viewModel = editorViewModel,
                    billType = bill.billType,
                    onBillTypeChange = {},
                    existingBill = bill,
                    onSave = { submitted: BillRequest ->
                        if (!savingState.value && !editorState.value.isSaving &&
                            !conflictState.value && prefs.can("bills.edit")
                        ) {
                            // Set before launching, so a second tap arriving before the coroutine
                            // runs is rejected by the guard above, which also refuses saves during
                            // a conflict or once the edit right is gone.
                            savingState.value = true
                            errorState.value = null
                            scope.launch {
                                // Gets the original bill alongside the submitted request, plus the
                                // state holders it uses to report the outcome back to this screen.
                                saveBill(
                                    repository,
                                    bill,
                                    submitted,
                                    changes,
                                    navigator,
                                    dirtyState,
                                    errorState,
                                    conflictState,
                                    savingState,
                                )
                            }
                        }
                    },
                    onDirtyChange = { dirtyState.value = it },
                    embedded = !conflictState.value,
                )
            }
        }
    }
}
