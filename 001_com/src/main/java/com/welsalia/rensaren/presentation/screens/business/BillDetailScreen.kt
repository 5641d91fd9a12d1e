package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.presentation.util.rememberBillDocumentManager
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.components.DukanButton
import com.welsalia.rensaren.presentation.components.customerPhotoUrl
import com.welsalia.rensaren.presentation.util.BillDocumentLine
import com.welsalia.rensaren.presentation.util.BillDocumentPayload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import cafe.adriel.voyager.navigator.Navigator
import coil3.compose.AsyncImage
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A Voyager screen for one bill. As a data class, two instances with the same billId are equal.
 */
data class BillDetailScreen(
    val billId: String,
) : Screen {

    /**
     * Reads injected services and hoists all dialog, export and delete state here. The top bar,
     * the dialog and the body only read or write that shared state.
     */
    @Composable
    override fun Content() {
        // This flag picks between the mobile layout and the default layout throughout the screen.
        val mobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        // billId is handed to Koin as a parameter, so the injected view model is tied to this
        // bill.
        val viewModel: BillDetailViewModel = koinInject { parametersOf(billId) }
        val sharedPrefs: SharedPrefs = koinInject()
        val repository: BusinessRepository = koinInject()
        val changes: TransactionChanges = koinInject()
        // The revision is a counter. Any change to it means bills or entries were changed
        // somewhere else.
        val transactionRevision by changes.revision.collectAsState()
        // Starts at the current revision, so the first effect run does not reload. For example, if
        // it starts at 5, the effect sees 5 against 5 and skips. A later 6 against 5 reloads and
        // stores 6.
        var lastTransactionRevision by remember { mutableStateOf(transactionRevision) }
        // Keyed on the revision, so the effect runs again each time the counter moves.
        LaunchedEffect(transactionRevision) {
            lastTransactionRevision = observeRevision(
                viewModel = viewModel,
                currentRevision = transactionRevision,
                lastSeenRevision = lastTransactionRevision,
            )
        }
        // Remembered across recompositions. The body uses it for export.
        val billDocumentManager = rememberBillDocumentManager()
        val coroutineScope = rememberCoroutineScope()
        // Keeps the State object as well as its value, because the body takes the State itself.
        val uiStateState = viewModel.uiState.collectAsState()
        val uiState by uiStateState

        // Message and error of the export action. The body writes them.
        val actionMessageState = remember { mutableStateOf<String?>(null) }
        val actionErrorState = remember { mutableStateOf<String?>(null) }
        // Each flag below is remembered, so it survives recomposition. The delegated values are
        // read here and the State objects are handed to children.
        val isExportingState = remember { mutableStateOf(false) }
        val isExporting by isExportingState
        val isDeletingState = remember { mutableStateOf(false) }
        val isDeleting by isDeletingState
        // Opens the delete dialog. The confirm button closes it on success, and the dismiss button
        // closes it on request.
        val shouldConfirmDeleteState = remember { mutableStateOf(false) }
        var shouldConfirmDelete by shouldConfirmDeleteState
        // Holds the failure message of the last delete. It is cleared each time a new attempt
        // starts.
        val deleteErrorState = remember { mutableStateOf<String?>(null) }
        val deleteError by deleteErrorState
        // Set by the confirm button when the delete answers 409. The dismiss button clears it.
        val hasDeleteConflictState = remember { mutableStateOf(false) }
        // System back does nothing while a delete or export is running. The top bar back follows
        // the same rule.
        BackHandler {
            if (!isDeleting && !isExporting) navigator.pop()
        }

        // The dialog exists only while the flag is true. Setting the flag to false removes it from
        // composition.
        if (shouldConfirmDelete) {
            // While a delete runs, neither back nor a tap outside closes the dialog, so its result
            // is shown in place.
            val deleteDialogProperties = DialogProperties(
                dismissOnBackPress = !isDeleting,
                dismissOnClickOutside = !isDeleting,
            )
            // Mobile uses the design's dialog shape. Other layouts use the theme's extraLarge
            // shape.
            val deleteDialogShape = if (mobile) {
                MobileDesign.dialogShape
            } else {
                MaterialTheme.shapes.extraLarge
            }
            AlertDialog(
                onDismissRequest = { if (!isDeleting) shouldConfirmDelete = false },
                confirmButton = {
                    BillDetailConfirmButton(
                        mobile = mobile,
                        uiState = uiState,
                        coroutineScope = coroutineScope,
                        repository = repository,
                        changes = changes,
                        navigator = navigator,
                        isDeleting = isDeletingState,
                        hasDeleteConflict = hasDeleteConflictState,
                        deleteError = deleteErrorState,
                        shouldConfirmDelete = shouldConfirmDeleteState
                    )
                },
                dismissButton = {
                    BillDetailDismissButton(
                        viewModel = viewModel,
                        isDeleting = isDeleting,
                        shouldConfirmDelete = shouldConfirmDeleteState,
                        hasDeleteConflict = hasDeleteConflictState
                    )
                },
                icon = if (mobile) { { BillDetailIcon() } } else null,
                title = { BillDetailDialogTitle() },
                text = {
                    BillDetailDialogText(
                        mobile = mobile,
                        uiState = uiState,
                        deleteError = deleteError,
                        isDeleting = isDeleting
                    )
                },
                shape = deleteDialogShape,
                properties = deleteDialogProperties,
            )
        }

        // A null bill (not loaded yet) and any unlisted billType both fall to the sale title. For
        // example, "purchase_return" on mobile gives "Purchase return details".
        val screenTitle = if (mobile) {
            when (uiState.bill?.billType) {
                "purchase_return" -> "Purchase return details"
                "sale_return" -> "Sale return details"
                "purchase" -> "Purchase bill details"
                else -> "Sale bill details"
            }
        } else {
            when (uiState.bill?.billType) {
                "purchase_return" -> "Purchase Return Preview"
                "sale_return" -> "Sale Return Preview"
                "purchase" -> "Purchase Bill Preview"
                else -> "Bill Preview"
            }
        }

        // The top bar takes the same deleting and exporting flags, so its back button waits like
        // the system back.
        Scaffold(
            topBar = {
                BillDetailTopBar(
                    screenTitle = screenTitle,
                    navigator = navigator,
                    isDeleting = isDeleting,
                    isExporting = isExporting
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { paddingValues ->
            BillDetailBody(
                viewModel = viewModel,
                sharedPrefs = sharedPrefs,
                mobile = mobile,
                scope = coroutineScope,
                documentManager = billDocumentManager,
                screenTitle = screenTitle,
                navigator = navigator,
                screen = this,
                state = uiStateState,
                exporting = isExportingState,
                actionMessage = actionMessageState,
                actionError = actionErrorState,
                deleting = isDeletingState,
                mutationError = deleteErrorState,
                deleteConflict = hasDeleteConflictState,
                confirmDelete = shouldConfirmDeleteState,
            )(paddingValues)
        }
    }
}

/**
 * Builds the export payload from a bill. On purchase and purchase_return bills the supplier sits
 * on the shop side and this shop on the customer side. Each shop-side value of a sale falls back
 * from the seller record to the saved prefs.
 */
internal fun BillModel.toDocumentPayload(sharedPrefs: SharedPrefs): BillDocumentPayload {
    // Reads the property once into a local, so every use below sees the same value.
    val seller = seller
    // Return bills count as purchases too, so a purchase return swaps sides just as a purchase
    // does.
    val isPurchase = billType == "purchase" || billType == "purchase_return"
    // On purchase bills the supplier issues the bill, so shop and customer sides swap.
    val shopName = if (isPurchase) customerName ?: "Unknown Seller" else (seller?.shopName ?: sharedPrefs.shopName ?: "RensaRen")
    // A purchase always shows the fixed text here, because no supplier address is read from the
    // bill.
    val shopAddress = if (isPurchase) "Address not provided" else (seller?.shopAddress ?: sharedPrefs.shopAddress ?: "Shop address not available")
    // Unlike the name and address, GST, owner name and phone have no literal fallback and can end
    // up null.
    val shopGstNumber = if (isPurchase) customerGstNo else (seller?.shopGstNumber ?: sharedPrefs.shopGstNumber)
    val ownerName = if (isPurchase) customerName else (seller?.ownerName ?: sharedPrefs.userName)
    val ownerPhone = if (isPurchase) customerPhone else (seller?.ownerPhone ?: sharedPrefs.userPhone)
    // On a purchase the buyer is this shop. Its name falls back from seller to prefs to
    // "RensaRen", so it is never null. Phone and GST can still be null.
    val displayCustomerName = if (isPurchase) seller?.shopName ?: sharedPrefs.shopName ?: "RensaRen" else customerName
    val displayCustomerPhone = if (isPurchase) seller?.ownerPhone ?: sharedPrefs.userPhone else customerPhone
    val displayCustomerGstNo = if (isPurchase) seller?.shopGstNumber ?: sharedPrefs.shopGstNumber else customerGstNo

    // Amounts, dates and payment mode are copied as the bill holds them. Only party fields depend
    // on the bill type.
    return BillDocumentPayload(
        billNumber = billNumber,
        createdAt = createdAt,
        shopName = shopName,
        shopAddress = shopAddress,
        shopGstNumber = shopGstNumber,
        ownerName = ownerName,
        ownerPhone = ownerPhone,
        customerName = displayCustomerName,
        customerPhone = displayCustomerPhone,
        paymentMode = paymentMode,
        billType = billType,
        paidAmount = paidAmount,
        creditAmount = creditAmount,
        subtotal = subtotal,
        gstTotal = gstTotal,
        total = total,
        lines = items.map {
            // One document line per bill item, in the same order as the items.
            BillDocumentLine(
                name = it.name,
                hsnCode = it.hsnCode,
                companyName = it.companyName,
                batchNumber = it.batchNumber,
                expiryDate = it.expiryDate,
                packing = it.packing,
                quantity = it.quantity,
                unit = it.unit,
                unitMrp = it.unitMrp,
                gstPercent = it.gstPercent,
                taxableAmount = it.taxableAmount,
                gstAmount = it.gstAmount,
                lineTotal = it.lineTotal,
            )
        },
        customerImage = customerImage,
        customerGstNumber = displayCustomerGstNo,
        shopLogoUrl = customerPhotoUrl(seller?.shopLogoUrl),
        logoBusinessName = seller?.shopName,
    )
}

/**
 * A titled card listing text lines. On mobile the first line is the emphasized one. An empty list
 * shows only the title.
 */
@Composable
internal fun InvoicePartyCard(
    title: String,
    lines: List<String>,
    modifier: Modifier = Modifier,
) {
    // Mobile uses a surface color with a 1dp outline border. Other layouts use surfaceContainer
    // with no border.
    val isMobileDesign = LocalMobileDesign.current
    val controlShape = if (isMobileDesign) MobileDesign.controlShape else MaterialTheme.shapes.large
    val containerColor = if (isMobileDesign) {
        MaterialTheme.colorScheme.surface
    } else {
        MaterialTheme.colorScheme.surfaceContainer
    }
    val border = if (isMobileDesign) {
        BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    } else {
        null
    }

    Surface(
        modifier = modifier,
        shape = controlShape,
        color = containerColor,
        border = border,
    ) {
        Column(
            modifier = Modifier.padding(if (isMobileDesign) 16.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                style = if (isMobileDesign) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelLarge,
                color = if (isMobileDesign) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            lines.forEachIndexed { index, line ->
                val style = when {
                    isMobileDesign && index == 0 -> MaterialTheme.typography.titleSmall
                    isMobileDesign -> MaterialTheme.typography.bodyMedium
                    else -> MaterialTheme.typography.bodySmall
                }
                Text(
                    line,
                    style = style,
                    color = if (isMobileDesign && index == 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isMobileDesign && index == 0) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Two label/value cells side by side. Equal weights give each cell half of the width left after
 * the 12dp gap.
 */
@Composable
internal fun InvoiceMetaRow(
    leftLabel: String,
    leftValue: String,
    rightLabel: String,
    rightValue: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight comes from the Row scope, which is why the modifier is built here and not inside
        // the cell.
        InvoiceMetaCell(leftLabel, leftValue, modifier = Modifier.weight(1f))
        InvoiceMetaCell(rightLabel, rightValue, modifier = Modifier.weight(1f))
    }
}

/**
 * A small label above its value, with a 4dp gap.
 */
@Composable
private fun InvoiceMetaCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A label and value pair. On mobile it measures its own width and stacks when space is short.
 * Other layouts place the two at the row ends.
 */
@Composable
internal fun InvoiceSummaryRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    emphasize: Boolean = false,
) {
    if (LocalMobileDesign.current) {
        BoxWithConstraints(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            // Narrow screens, large fonts or long values put the value below the label.
            val stacked = maxWidth < 300.dp ||
                LocalDensity.current.fontScale > 1.3f ||
                value.length > 24

            // When stacked, the value sits below the label. emphasize changes only the value's
            // style here.
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = value,
                        style = if (emphasize) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                        fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            } else {
                // Side by side, the label and value each take half the width, with the value
                // right-aligned.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            label,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            text = value,
                            style = if (emphasize) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
        // Returning here keeps the default row below from also being composed on mobile.
        return
    }

    // On other layouts emphasize styles both the label and the value, unlike the mobile branch.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = if (emphasize) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Medium,
        )
        Text(
            text = value,
            style = if (emphasize) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * The mobile bill view: one keyed LazyColumn holding the identity, export, metadata, parties,
 * items, totals and actions sections. Notes and photo sections appear only when present. Blank
 * message and error strings hide their texts.
 */
@Composable
internal fun MobileBillDetails(
    bill: BillModel,
    payload: BillDocumentPayload,
    modifier: Modifier,
    exporting: Boolean,
    message: String,
    error: String,
    exportEnabled: Boolean,
    onExport: (Boolean) -> Unit,
    actions: @Composable () -> Unit,
) {
    // Return bills count as purchases for the party card titles below.
    val isPurchaseBill = bill.billType == "purchase" || bill.billType == "purchase_return"
    val screenTitle = when (bill.billType) {
        "sale_return" -> "Sale return"
        "purchase_return" -> "Purchase return"
        "purchase" -> "Purchase bill"
        else -> "Sale bill"
    }
    // The Box centers the list, and widthIn caps it at 640dp on wide windows.
    Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 640.dp).fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Fixed keys keep each section's item identity stable when the list is rebuilt.
            item(key = "identity") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = bill.billNumber,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    BillTypeChip(value = screenTitle)
                }
            }
            item(key = "export") {
                // The label and the flag handed to onExport both come from exportEnabled, so the
                // caller picks the action. The button is disabled and shows loading while
                // exporting.
                DukanButton(
                    text = if (exportEnabled) "Export PDF" else "Share PDF",
                    onClick = { onExport(exportEnabled) },
                    enabled = !exporting,
                    loading = exporting,
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = Icons.Default.PictureAsPdf,
                )
                // Error and message are independent, so both can show at once under the button.
                if (error.isNotBlank()) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            item(key = "metadata") {
                DukanCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A null createdAt shows "-" in place of a formatted date.
                        InvoiceMetaRow("Bill No", bill.billNumber, "Date", bill.createdAt?.let(::formatDate) ?: "-")
                        // A blank billType is shown as "sale".
                        InvoiceMetaRow("Type", bill.billType.ifBlank { "sale" }, "Payment", bill.paymentMode)
                    }
                }
            }

            item(key = "parties") {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // listOfNotNull drops missing lines, and blank address and GST are dropped
                    // first. Owner and phone share one line joined by " | ". For example, an owner
                    // name with no phone gives just the name, and neither gives no line at all.
                    InvoicePartyCard(
                        title = if (isPurchaseBill) "Purchased from" else "Bill from",
                        lines = listOfNotNull(
                            payload.shopName,
                            payload.shopAddress.takeIf { it.isNotBlank() },
                            payload.shopGstNumber?.takeIf { it.isNotBlank() }?.let { "GST: $it" },
                            listOfNotNull(payload.ownerName?.takeIf { it.isNotBlank() }, payload.ownerPhone?.takeIf { it.isNotBlank() })
                                .joinToString(" | ")
                                .takeIf { it.isNotBlank() },
                        ),
                    )
                    // A null customer name (possible on sales) is dropped, so the card can show
                    // only phone or GST lines.
                    InvoicePartyCard(
                        title = if (isPurchaseBill) "Bill to" else "Bill to",
                        lines = listOfNotNull(
                            payload.customerName,
                            payload.customerPhone?.takeIf { it.isNotBlank() }?.let { "Phone: $it" },
                            payload.customerGstNumber
                                ?.takeIf { it.isNotBlank() }
                                ?.let { "GST: $it" },
                        ),
                    )
                }
            }

            item(key = "items-heading") {
                Text(
                    "Items (${bill.items.size})",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Keys must be unique in a lazy list. The index keeps them unique when one product
            // appears twice, as in "line:0:X" and "line:3:X".
            itemsIndexed(
                items = bill.items,
                key = { index, item -> "line:$index:${item.product.orEmpty()}" },
            ) { index, item ->
                DukanCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(30.dp, vertical=20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Item ${index + 1}",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = "Line: ${formatMoney(item.lineTotal)}",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // A null or blank product shows as "Product #" followed by the one-based
                        // position.
                        Text(
                            item.product.orEmpty().ifBlank { "Product #${index + 1}" },
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Only non-blank details are labelled and joined with " | ". If all are
                        // blank, no text is composed.
                        listOfNotNull(
                            item.hsnCode?.takeIf { it.isNotBlank() }?.let { "HSN $it" },
                            item.companyName?.takeIf { it.isNotBlank() }?.let { "Company $it" },
                            item.packing?.takeIf { it.isNotBlank() }?.let { "Packing $it" },
                            item.batchNumber?.takeIf { it.isNotBlank() }?.let { "Batch $it" },
                            item.expiryDate?.takeIf { it.isNotBlank() }?.let { "Exp $it" },
                        ).takeIf { it.isNotEmpty() }?.let {
                            Text(
                                it.joinToString(" | "),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        // Both price rows use the summary row, so they stack on narrow screens
                        // like the totals do.
                        InvoiceLineTriplePrice(
                            label = "MRP",
                            value = formatMoney(item.unitMrp),
                        )
                        InvoiceLineTriplePrice(
                            label = "GST",
                            value = "${item.gstPercent}% (${formatMoney(item.gstAmount)})",
                        )
                    }
                }
            }
            // Each amount is formatted once with formatMoney, and the card shows them as strings.
            item(key = "totals") {
                BillSummaryCard(
                    title = "Bill totals",
                    subtotal = formatMoney(bill.subtotal),
                    gstTotal = formatMoney(bill.gstTotal),
                    total = formatMoney(bill.total),
                    paidAmount = formatMoney(bill.paidAmount),
                    creditAmount = formatMoney(bill.creditAmount),
                )
            }
            // The notes item is added only when the notes are non-blank. A missing notes value
            // adds nothing to the list.
            bill.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                item(key = "notes") {
                    DukanCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Notes", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(notes)
                        }
                    }
                }
            }
            // The photo section appears only for a non-blank image value, which is used as the
            // image model.
            bill.customerImage?.takeIf { it.isNotBlank() }?.let { photo ->
                item(key = "photo") {
                    DukanCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Billing photo", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            BillPhotoPreview(imageUrl = photo)
                        }
                    }
                }
            }

            // The caller's actions go last, after every bill section.
            item(key = "actions") {
                actions()
            }
        }
    }
}

/** Reloads the bill when bills or entries changed elsewhere; returns the revision now seen. */
internal fun observeRevision(viewModel: BillDetailViewModel, currentRevision: Long, lastSeenRevision: Long): Long {
    // For example, current 7 against last 6 reloads. The caller then stores 7, so the same value
    // does not reload again.
    if (currentRevision != lastSeenRevision) viewModel.refresh()
    return currentRevision
}

/**
 * Deletes the bill with the version it was loaded at. Success tells other screens and leaves;
 * a failure stays in the dialog, a 409 marking the bill as changed elsewhere.
 */
@Composable
internal fun BillDetailConfirmButton(
    mobile: Boolean,
    uiState: BillDetailUiState,
    coroutineScope: CoroutineScope,
    repository: BusinessRepository,
    changes: TransactionChanges,
    navigator: Navigator,
    isDeleting: MutableState<Boolean>,
    hasDeleteConflict: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    shouldConfirmDelete: MutableState<Boolean>,
) {
    // Read at composition. The delete uses this bill's id and the version it was loaded with.
    val bill = uiState.bill
    val onDelete: () -> Unit = {
        if (bill != null && !isDeleting.value) {
            isDeleting.value = true
            // Clears the previous failure before the new attempt, so the dialog shows only this
            // attempt's error.
            deleteError.value = null
            // Runs in the screen's coroutine scope, so the request runs off the composable's own
            // call.
            coroutineScope.launch {
                when (val result = repository.deleteBill(bill.id, bill.version)) {
                    is Result.Success -> {
                        // Notifies other screens before leaving, so lists that watch the revision
                        // reload.
                        changes.changed()
                        // Closes the dialog and clears the flag, then pops, so the dialog state is
                        // cleared before the screen leaves the stack.
                        shouldConfirmDelete.value = false
                        isDeleting.value = false
                        navigator.pop()
                    }
                    is Result.Error -> {
                        deleteError.value = result.message
                        // Only 409 sets the conflict, which disables Delete and turns Cancel into
                        // Reload. Any other code, say 500, clears it, so Delete is enabled again
                        // for a retry.
                        hasDeleteConflict.value = result.code == 409
                        isDeleting.value = false
                    }
                    else -> isDeleting.value = false
                }
            }
        }
    }
    // Delete needs a loaded bill, no pending request and no unresolved conflict.
    val enabled = bill != null && !isDeleting.value && !hasDeleteConflict.value
    // Mobile shows a filled button in the error color. Other layouts show a text button with
    // error-colored text.
    if (mobile) {
        Button(onClick = onDelete, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
            Text(if (isDeleting.value) "Deleting..." else "Delete")
        }
    } else {
        TextButton(onClick = onDelete, enabled = enabled) {
            Text(if (isDeleting.value) "Deleting..." else "Delete", color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Closes the dialog; after a conflict it reloads the bill first. */
@Composable
internal fun BillDetailDismissButton(
    viewModel: BillDetailViewModel,
    isDeleting: Boolean,
    shouldConfirmDelete: MutableState<Boolean>,
    hasDeleteConflict: MutableState<Boolean>,
) {
    // Disabled while deleting. After a conflict, the reload runs before the flag is cleared and
    // the dialog closes.
    TextButton(
        onClick = {
            if (hasDeleteConflict.value) viewModel.refresh()
            hasDeleteConflict.value = false
            shouldConfirmDelete.value = false
        },
        enabled = !isDeleting,
    ) { Text(if (hasDeleteConflict.value) "Reload" else "Cancel") }
}

@Composable
internal fun BillDetailIcon() {
    // Marked decorative with a null description, since the dialog title carries the meaning.
    Icon(Icons.Outlined.Warning, contentDescription = null)
}

@Composable
internal fun BillDetailDialogTitle() {
    Text("Delete bill?")
}

@Composable
internal fun BillDetailDialogText(mobile: Boolean, uiState: BillDetailUiState, deleteError: String?, isDeleting: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // orEmpty leaves the bill number blank when no bill is loaded.
        Text(
            "Bill ${uiState.bill?.billNumber.orEmpty()} will be deleted. Its stock and the customer's balance " +
                "are restored, and it stays listed as deleted.",
            style = if (mobile) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
        )
        // Shown only during the request. Any error from an earlier attempt was cleared when the
        // request started.
        if (isDeleting) Text("Deleting...", style = MaterialTheme.typography.bodySmall)
        deleteError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Title bar with back; back waits while a delete or export runs. */
@Composable
internal fun BillDetailTopBar(screenTitle: String, navigator: Navigator, isDeleting: Boolean, isExporting: Boolean) {
    AppTopBar(title = screenTitle, onBack = { if (!isDeleting && !isExporting) navigator.pop() })
}

/** A small label naming the bill's kind. */
@Composable
internal fun BillTypeChip(value: String) {
    // The chip uses the mobile control shape on every layout.
    Surface(shape = MobileDesign.controlShape, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(value, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** The mobile design's outlined card. */
@Composable
internal fun DukanCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The same control shape as the chip and the photo, so mobile cards match.
    OutlinedCard(modifier = modifier, shape = MobileDesign.controlShape, content = content)
}

/**
 * Every amount on this screen goes through here, so money formatting can change in one place.
 */
internal fun formatMoney(amount: Double): String = formatCurrency(amount)

/** One labelled price of a mobile bill line. */
@Composable
internal fun InvoiceLineTriplePrice(label: String, value: String) {
    // A non-emphasized summary row, so it follows the same stacking rules as the totals.
    InvoiceSummaryRow(label, value)
}

/** The mobile bill's totals card. */
@Composable
internal fun BillSummaryCard(title: String, subtotal: String, gstTotal: String, total: String, paidAmount: String, creditAmount: String) {
    // Subtotal is labelled "Taxable amount". The grand total comes last and is the only emphasized
    // row.
    DukanCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            InvoiceSummaryRow("Taxable amount", subtotal)
            InvoiceSummaryRow("GST", gstTotal)
            InvoiceSummaryRow("Paid", paidAmount)
            InvoiceSummaryRow("Credit", creditAmount)
            InvoiceSummaryRow("Grand total", total, emphasize = true)
        }
    }
}

/** The photo taken with the bill. */
@Composable
internal fun BillPhotoPreview(imageUrl: String) {
    // A fixed 200dp height with Fit scaling shows the whole image inside the clipped card area.
    AsyncImage(
        model = imageUrl,
        contentDescription = "Billing photo",
        modifier = Modifier.fillMaxWidth().height(200.dp).clip(MobileDesign.controlShape),
        contentScale = ContentScale.Fit,
    )
}
