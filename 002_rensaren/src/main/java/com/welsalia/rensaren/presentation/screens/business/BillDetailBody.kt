/*
 * Renders the bill detail screen body from a BillDetailUiState, choosing loading text, an error
 * with retry, a not-found message or the full bill, in that order. The full branch reads shop and
 * user details from SharedPrefs, builds one document payload and hands it to the action buttons.
 * Each button launches a coroutine on the given scope that shares, saves or prints the bill
 * through BillDocumentManager. The result goes into the two MutableState holders: success text
 * into actionMessage, failure text into actionError. Cards below show bill metadata, money totals,
 * line items and, when present, a customer photo.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.ErrorState
import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillDocumentPayload
import com.welsalia.rensaren.presentation.util.SharePlatform
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the screen's collaborators so the body can be called like a composable with only the
 * scaffold padding. The State and MutableState fields belong to whoever built this instance, and
 * that owner reads the messages written here.
 */
internal class BillDetailBody(
    private val viewModel: BillDetailViewModel,
    private val sharedPrefs: SharedPrefs,
    private val state: State<BillDetailUiState>,
    private val scope: CoroutineScope,
    private val documentManager: BillDocumentManager,
    private val actionMessage: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val screenTitle: String
) {
    /**
     * Each branch reads state.value, so Compose recomposes this body when the UI state changes.
     * Loading is tested before error, so a state that is both loading and errored shows only the
     * loading text.
     */
    @Composable
            operator fun invoke(padding: PaddingValues) {
                when {
                    state.value.isLoading -> Column(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Loading bill...", style = MaterialTheme.typography.bodyMedium)
                    }

                    // The retry button calls viewModel.refresh. The fallback text is used only if
                    // this second read of state.value returns a null error.
                    state.value.error != null -> ErrorState(
                        state.value.error ?: "Unable to load bill",
                        viewModel::refresh,
                        Modifier.fillMaxSize().padding(padding)
                    )

                    // Unlike the error branch, the missing-bill case offers no retry action.
                    state.value.bill == null -> EmptyState(
                        "Bill not found",
                        "This bill is no longer available.",
                        Icons.Default.ReceiptLong,
                        Modifier.fillMaxSize().padding(padding)
                    )

                    else -> {
                        // The branch above handled a null bill, so this branch expects one, though
                        // it reads state.value again to get it.
                        val bill = state.value.bill!!
                        val shopName = sharedPrefs.getShopName()
                        val shopAddress = sharedPrefs.getShopAddress()
                        val shopGstNumber = sharedPrefs.getShopGstNumber()
                        val userName = sharedPrefs.getUserName()
                        val userPhone = sharedPrefs.getUserPhone()
                        // Rebuilt whenever the bill or any shop/user detail changes
                        val documentPayload: BillDocumentPayload = remember(bill, shopName, shopAddress, shopGstNumber, userName, userPhone) { bill.toDocumentPayload(sharedPrefs) }

                        // The scaffold padding is applied outside the scroll modifier and the
                        // 16/12 dp content padding inside it, so the inset content scrolls while
                        // the scaffold insets stay fixed.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(padding)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            AppSurfaceCard {
                                // All four callbacks use the same remembered payload, and each
                                // launches its own coroutine on scope, so the work lives as long
                                // as that scope. None of them clears the other message holder;
                                // each only overwrites one of the two.
                                BillDocumentActions(
                                    itemName = bill.customerName,
                                    payload = documentPayload,
                                    onWhatsApp = {
                                        scope.launch {
                                            // runCatching turns any exception thrown while sharing
                                            // into a failure. The exception message is shown when
                                            // present, otherwise the fixed WhatsApp text.
                                            runCatching { documentManager.shareBillDirect(documentPayload, SharePlatform.WHATSAPP) }
                                                .onSuccess { actionMessage.value = "WhatsApp launched with the PDF bill." }
                                                .onFailure { actionError.value = it.message ?: "WhatsApp is not available." }
                                        }
                                    },
                                    onShare = {
                                        scope.launch {
                                            // Same flow as the WhatsApp action, but it uses the
                                            // general share target and its own messages.
                                            runCatching { documentManager.shareBillDirect(documentPayload, SharePlatform.GENERAL) }
                                                .onSuccess { actionMessage.value = "Bill PDF shared successfully." }
                                                .onFailure { actionError.value = it.message ?: "Unable to share the PDF." }
                                        }
                                    },
                                    onDownload = {
                                        scope.launch {
                                            // Save failures are caught the same way, and the fixed
                                            // text is used when the exception carries no message.
                                            runCatching { documentManager.downloadBill(documentPayload) }
                                                .onSuccess { actionMessage.value = "Premium PDF saved under Downloads/Rensaren." }
                                                .onFailure { actionError.value = it.message ?: "Unable to save PDF right now." }
                                        }
                                    },
                                    onPrint = {
                                        scope.launch {
                                            // printBill already returns a Result, so it is chained
                                            // directly without runCatching, and an exception
                                            // thrown out of printBill itself is not caught here.
                                            documentManager.printBill(documentPayload)
                                                .onSuccess { actionMessage.value = "Print dialog opened with the PDF bill." }
                                                .onFailure { actionError.value = it.message ?: "Unable to open print dialog." }
                                        }
                                    }
                                )
                            }

                            AppSurfaceCard {
                                Text(screenTitle, style = MaterialTheme.typography.titleMedium)
                                DetailRow("Customer", bill.customerName)
                                // A blank phone or creator name shows "Not available" instead of
                                // an empty value.
                                DetailRow("Phone", bill.customerPhone.ifBlank { "Not available" })
                                DetailRow("Customer ID", bill.customerId)
                                DetailRow("Bill ID", bill.billId)
                                DetailRow("Bill Date", bill.date)
                                DetailRow("Created By", bill.userName.ifBlank { "Not available" })
                                // The shop rows take their values from the payload, not from the
                                // local prefs reads above, and a blank value hides its row
                                // entirely.
                                if (documentPayload.shopName.isNotBlank()) {
                                    DetailRow("Shop Name", documentPayload.shopName)
                                }
                                if (documentPayload.shopAddress.isNotBlank()) {
                                    DetailRow("Shop Address", documentPayload.shopAddress)
                                }
                                if (documentPayload.shopGstNumber.isNotBlank()) {
                                    DetailRow("Shop GST", documentPayload.shopGstNumber)
                                }
                                // This status is a constant label, not derived from the payload or
                                // any document state.
                                DetailRow("Document Status", "Ready")
                            }

                            AppSurfaceCard {
                                // "%,.0f" groups thousands and rounds to whole rupees, e.g.
                                // 125000.4 becomes "Rs 125,000" in an English default locale. The
                                // separator follows the device's default format locale.
                                DetailRow("Bill Subtotal", "Rs ${"%,.0f".format(bill.billSubtotal)}")
                                DetailRow("Bill Discount", "Rs ${"%,.0f".format(bill.billDiscount)}")
                                DetailRow("Total After Discount", "Rs ${"%,.0f".format(bill.totalAfterDiscount)}")
                                DetailRow("GST", "Rs ${"%,.0f".format(bill.gstAmount)}")
                                DetailRow("Grand Total", "Rs ${"%,.0f".format(bill.grandTotal)}")
                            }

                            AppSurfaceCard {
                                // An empty item list shows an in-card empty state with no size
                                // modifier, so it takes only the card's space.
                                if (bill.items.isEmpty()) {
                                    EmptyState(
                                        "No bill items",
                                        "This saved bill does not contain line items.",
                                        Icons.Default.ReceiptLong
                                    )
                                } else {
                                    // The zero-based index goes to BillItemCard, and item.color is
                                    // treated by Color as a packed ARGB value.
                                    bill.items.forEachIndexed { index, item ->
                                        BillItemCard(index, item, Color(item.color))
                                    }
                                }
                            }

                            // The photo card is only shown when the bill carries a customer image
                            if (!bill.customerImage.isNullOrBlank()) {
                                AppSurfaceCard {
                                    // orEmpty only satisfies the nullable type, since the check
                                    // above already ruled out null and blank. The photo is drawn
                                    // as a full-width rectangle 180 dp tall instead of a circle.
                                    ProfileImage(boundedNetworkImageUrl(bill.customerImage.orEmpty()), "Customer photo", Modifier.fillMaxWidth().height(180.dp), isCircle = false)
                                }
                            }
                        }
                    }
                }
            }
        
}
