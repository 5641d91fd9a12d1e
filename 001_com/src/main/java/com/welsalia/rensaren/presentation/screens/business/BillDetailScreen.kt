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

/**
 * Being a data class, two screens with the same billId compare equal.
 */
data class BillDetailScreen(
    val billId: String,
) : Screen {

    @Composable
    override fun Content() {
        val mobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        // The view model is built with this screen's billId as its parameter.
        val viewModel: BillDetailViewModel = koinInject { parametersOf(billId) }
        val sharedPrefs: SharedPrefs = koinInject()
        val repository: BusinessRepository = koinInject()
        val changes: TransactionChanges = koinInject()
        val transactionRevision by changes.revision.collectAsState()
        // Seeded with the revision at first composition, so the first effect run compares the
        // current revision with itself.
        var lastTransactionRevision by remember { mutableStateOf(transactionRevision) }
        LaunchedEffect(transactionRevision) {
            // Keyed on the revision, so this reruns on every change and stores the value
            // observeRevision returns as the new last-seen revision.
            lastTransactionRevision = observeRevision(
                viewModel = viewModel,
                currentRevision = transactionRevision,
                lastSeenRevision = lastTransactionRevision,
            )
        }
        val billDocumentManager = rememberBillDocumentManager()
        val coroutineScope = rememberCoroutineScope()
        val uiState by viewModel.uiState.collectAsState()

        var actionMessage by remember { mutableStateOf<String?>(null) }
        var actionError by remember { mutableStateOf<String?>(null) }
        var isExporting by remember { mutableStateOf(false) }
        // isDeleting and isExporting gate back navigation and dialog dismissal; both start false
        // on each fresh composition.
        var isDeleting by remember { mutableStateOf(false) }
        var shouldConfirmDelete by remember { mutableStateOf(false) }
        var deleteError by remember { mutableStateOf<String?>(null) }
        var hasDeleteConflict by remember { mutableStateOf(false) }
        // Back is ignored while a delete or export is running, so the screen stays open until that
        // work settles.
        BackHandler {
            if (!isDeleting && !isExporting) navigator.pop()
        }

        if (shouldConfirmDelete) {
            // While deleting, neither back nor a tap outside can close the confirmation; this
            // matches the guard in onDismissRequest.
            val deleteDialogProperties = DialogProperties(
                dismissOnBackPress = !isDeleting,
                dismissOnClickOutside = !isDeleting,
            )
            // Mobile uses the app's own dialog shape; other layouts use the theme's extraLarge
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
                        isDeleting = isDeleting,
                        hasDeleteConflict = hasDeleteConflict,
                        deleteError = deleteError,
                        shouldConfirmDelete = shouldConfirmDelete
                    )
                },
                dismissButton = {
                    BillDetailDismissButton(
                        viewModel = viewModel,
                        isDeleting = isDeleting,
                        shouldConfirmDelete = shouldConfirmDelete,
                        hasDeleteConflict = hasDeleteConflict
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

        // A bill that is still null or has an unrecognised billType falls through to the sale
        // title, so the title is never empty.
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
                coroutineScope = coroutineScope,
                billDocumentManager = billDocumentManager,
                screenTitle = screenTitle,
                navigator = navigator,
                billId = billId,
                uiState = uiState,
                isExporting = isExporting,
                actionMessage = actionMessage,
                actionError = actionError,
                isDeleting = isDeleting,
                deleteError = deleteError,
                hasDeleteConflict = hasDeleteConflict,
                shouldConfirmDelete = shouldConfirmDelete,
                paddingValues = paddingValues
            )
        }
    }
}
