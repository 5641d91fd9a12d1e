/*
 * Routes a tapped report source from ReportsCenterContent either to the matching detail screen or,
 * for customers, to the ledger inside the reports module. The branch is picked by source.type and
 * runs only while homeScreen is on top of navigator; any other type does nothing. Defaulter and
 * bill details are further gated by permissions read from sharedPrefs.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.ReportSource
import com.welsalia.rensaren.presentation.screens.business.BillDetailScreen
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.LedgerEntryDetailScreen
import com.welsalia.rensaren.presentation.screens.business.ReportsCenterContent
import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailScreen
import com.welsalia.rensaren.util.SharedPrefs

internal class ReportsTabContent(
    private val navigator: Navigator,
    private val homeScreen: HomeScreen,
    private val sharedPrefs: SharedPrefs,
    private val businessViewModel: BusinessViewModel,
    private val moduleHistory: SnapshotStateList<HomeModule>,
) {
    @Composable
    operator fun invoke() {
        val onReportSource: (ReportSource) -> Unit = remember(navigator, homeScreen, sharedPrefs, businessViewModel, moduleHistory) {
            { source ->
                if (navigator.lastItem == homeScreen) {
                    // Type strings are matched exactly; a ledger source whose customerId is null
                    // or blank pushes nothing.
                    when (source.type) {
                        "defaulter" -> {
                            // Only a business owner opens defaulter detail; for other users the
                            // tap is ignored.
                            if (sharedPrefs.isBusinessOwner) {
                                navigator.push(DefaulterDetailScreen(source.id))
                            }
                        }
                        "ledger" -> source.customerId?.takeIf { it.isNotBlank() }?.let { customerId ->
                            navigator.push(LedgerEntryDetailScreen(customerId, source.id))
                        }
                        "bill" -> if (sharedPrefs.can("bills.view")) {
                            // Reached only when sharedPrefs grants bills.view.
                            navigator.push(BillDetailScreen(source.id))
                        }
                        "customer" -> {
                            // This follows the same order as the customer list's ledger action,
                            // but it does not require CUSTOMERS to be the last module.
                            businessViewModel.clearSelectedLedger()
                            moduleHistory.add(HomeModule.REPORTS)
                            // Uses customerId when present, otherwise source.id.
                            businessViewModel.loadCustomerLedger(source.customerId ?: source.id)
                        }
                    }
                }
            }
        }
        ReportsCenterContent(onOpenSource = onReportSource)
    }
}
