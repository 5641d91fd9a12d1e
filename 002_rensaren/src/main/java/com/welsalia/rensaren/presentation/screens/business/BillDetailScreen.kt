/*
 * Shows one bill, chosen by billId, as a Voyager screen. Content gets a BillDetailViewModel from
 * Koin with the id as its parameter, collects its UI state and picks a title from the bill's type.
 * It then hands the state, a coroutine scope, the document manager and two message holders to
 * BillDetailBody inside a Scaffold, whose back arrow pops the navigator.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.util.rememberBillDocumentManager
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

data class BillDetailScreen(
    val billId: String
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // parametersOf passes billId to the Koin definition, so the view model is built for this
        // bill.
        val viewModel = koinInject<BillDetailViewModel> { parametersOf(billId) }
        val sharedPrefs = koinInject<SharedPrefs>()
        val billDocumentManager = rememberBillDocumentManager()
        val scope = rememberCoroutineScope()
        val uiState by viewModel.uiState.collectAsState()
        // These two holders are remembered across recompositions and handed down, so helpers such
        // as showBillPdf can write an action's result message and error for the body to show.
        val actionMessage = remember { mutableStateOf<String?>(null) }
        val actionError = remember { mutableStateOf<String?>(null) }
        val bill = uiState.bill
        // While the bill is still null, or for any other type such as "sale", the generic title is
        // used.
        val screenTitle = when (bill?.billType) {
            "purchase_return" -> "Purchase Return Preview"
            "sale_return" -> "Sale Return Preview"
            "purchase" -> "Purchase Bill Preview"
            else -> "Bill Preview"
        }

        Scaffold(
            topBar = {
                AppTopBar(
                    title = screenTitle,
                    onBack = { navigator.pop() }
                )
            },
            containerColor = MaterialTheme.colorScheme.background
        ) { paddingValues ->
            BillDetailBody(
                paddingValues = paddingValues,
                viewModel = viewModel,
                sharedPrefs = sharedPrefs,
                uiState = uiState,
                scope = scope,
                billDocumentManager = billDocumentManager,
                actionMessage = actionMessage,
                actionError = actionError,
                screenTitle = screenTitle
            )
        }
    }

}
