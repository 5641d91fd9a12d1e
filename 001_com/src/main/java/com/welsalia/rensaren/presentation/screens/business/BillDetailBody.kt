/*
 * Renders the body of the bill detail screen by choosing between a loading message, an error with
 * retry, a "not found" empty state and the loaded bill, in that order of checks. For a loaded bill
 * it builds a document payload from the bill and the shop and user fields in SharedPrefs. That
 * payload feeds either a single mobile composable or a lazy list of cards. PDF export and the bill
 * actions share the same MutableState holders, so a flag written by one of them changes what the
 * others show on the next recomposition.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.ErrorState
import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every flag and message is a MutableState passed in, and the same
 * holder objects go to BillDetailActions and to screen.downloadOrOpenBillPdf, so all of them read
 * and write one set of values.
 */
class BillDetailBody(
    private val viewModel: BillDetailViewModel,
    private val sharedPrefs: SharedPrefs,
    private val mobile: Boolean,
    private val scope: CoroutineScope,
    private val documentManager: BillDocumentManager,
    private val screenTitle: String,
    private val navigator: Navigator,
    private val screen: BillDetailScreen,
    private val state: State<BillDetailUiState>,
    private val exporting: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val deleting: MutableState<Boolean>,
    private val mutationError: MutableState<String?>,
    private val deleteConflict: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The order of the checks decides what wins: a state with isLoading true and an error set
        // still shows the loading text, and the error branch is chosen before the null-bill check.
        when {
            state.value.isLoading -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Loading bill...", style = MaterialTheme.typography.bodyMedium)
                }
            }

            state.value.error != null -> {
                ErrorState(
                    message = state.value.error ?: "Unable to load bill",
                    onRetry = remember(viewModel) { viewModel::refresh },
                    modifier = Modifier.fillMaxSize().padding(padding)
                )
            }

            state.value.bill == null -> {
                EmptyState(
                    title = "Bill not found",
                    subtitle = "This bill is no longer available.",
                    icon = Icons.Default.ReceiptLong,
                    modifier = Modifier.fillMaxSize().padding(padding)
                )
            }

            else -> {
                // The branch above catches a null bill, so this read is only reached with a bill
                // present.
                val bill = state.value.bill!!
                // The five SharedPrefs values are read on every recomposition as keys, so editing
                // any of them, or receiving a new bill, rebuilds the payload.
                val documentPayload = remember(
                    bill,
                    sharedPrefs.shopName,
                    sharedPrefs.shopAddress,
                    sharedPrefs.shopGstNumber,
                    sharedPrefs.userName,
                    sharedPrefs.userPhone
                ) { bill.toDocumentPayload(sharedPrefs) }
                // Mobile puts the details and the actions slot into one composable, while the
                // other layout spreads the same bill over separate list items.
                if (mobile) {
                    MobileBillDetails(
                        bill = bill,
                        payload = documentPayload,
                        modifier = Modifier.fillMaxSize().padding(padding),
                        exporting = exporting.value,
                        message = actionMessage.value.orEmpty(),
                        error = actionError.value.orEmpty(),
                        exportEnabled = !exporting.value && !deleting.value && bill.status != "cancelled",
                        onExport = remember(scope, documentManager, documentPayload) {
                            { download: Boolean ->
                                exporting.value = true
                                // exporting is set before the coroutine starts, so exportEnabled
                                // turns false on the next frame; it is also false while deleting
                                // or when status is "cancelled".
                                scope.launch {
                                    // Old results are cleared first so a message from an earlier
                                    // export is not shown beside the new one.
                                    actionError.value = null
                                    actionMessage.value = null
                                    // true saves the PDF to Downloads, false opens it in the
                                    // viewer; both use the same payload, and the export buttons
                                    // are enabled again either way.
                                    screen.downloadOrOpenBillPdf(download, documentManager, documentPayload, actionMessage, actionError, exporting)
                                }
                            }
                        },
                        actions = {
                            BillDetailActions(
                                bill,
                                navigator,
                                screen,
                                sharedPrefs,
                                mutationError,
                                deleteConflict,
                                confirmDelete,
                                exporting,
                                deleting
                            ).Content()
                        }
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        contentPadding = PaddingValues(16.dp, 12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        content = remember<LazyListScope.() -> Unit>(
                            documentPayload,
                            bill,
                            scope,
                            documentManager,
                            screenTitle,
                            navigator,
                            screen,
                            sharedPrefs
                        ) {
                            {
                                // The remembered list builder has no keys for exporting, deleting
                                // or the messages, but it captures their holders rather than their
                                // values, so each item still reads current values when it
                                // composes.
                                item { AppSurfaceCard { BillDetailContentLambda(documentPayload, bill, scope, documentManager, exporting, deleting, actionMessage, actionError)(this) } }
                                item { AppSurfaceCard { BillDetailHeaderContent(screenTitle, bill, documentPayload) } }
                                item { AppSurfaceCard { InvoiceItemsSection(bill) } }
                                // One card per line item, with its position in bill.items passed
                                // along with it.
                                itemsIndexed(bill.items) { index, item ->
                                    AppSurfaceCard { with(BillLineItem(item, index)) { invoke() } }
                                }
                                item { AppSurfaceCard { with(BillAmountSummary(bill)) { invoke() } } }
                                // The image card is added only when customerImage is neither null
                                // nor blank.
                                if (!bill.customerImage.isNullOrBlank()) item { AppSurfaceCard { BillCustomerImageSection(bill).Content() } }
                                // Unlike the other items, this one has a fixed key and is not
                                // wrapped in AppSurfaceCard.
                                item(key = "transaction-actions") { BillDetailActions(bill, navigator, screen, sharedPrefs, mutationError, deleteConflict, confirmDelete, exporting, deleting).Content() }
                            }
                        }
                    )
                }
            }
        }
    }

}
