/*
 * Builds the Vouchers list from a fixed table of six voucher kinds and renders the surviving ones
 * as tappable cards under a section header. An option survives only if it has a module,
 * moduleAllowed accepts that module, and prefs.can grants its permission. Credit and debit notes
 * are checked against "entries.create", and the four bill kinds against "bills.create". A tap
 * hands the option's module to the caller's openModule, so navigation stays with the caller.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/** The voucher kinds: bills need "bills.create", notes "entries.create". */
private val voucherOptions = listOf(
    VoucherOption("Sale bill", "Bill a customer for products sold", HomeModule.BILLING.icon, HomeModule.BILLING),
    VoucherOption("Purchase bill", "Record products bought from a supplier", HomeModule.PURCHASE_BILL.icon, HomeModule.PURCHASE_BILL),
    VoucherOption("Sale return", "Take back products a customer returns", HomeModule.SALE_RETURN.icon, HomeModule.SALE_RETURN),
    VoucherOption("Purchase return", "Send products back to a supplier", HomeModule.PURCHASE_RETURN.icon, HomeModule.PURCHASE_RETURN),
    VoucherOption("Credit note", "Reduce the amount a customer owes", HomeModule.CREDIT_NOTE.icon, HomeModule.CREDIT_NOTE),
    VoucherOption("Debit note", "Increase the amount to collect from a customer", HomeModule.DEBIT_NOTE.icon, HomeModule.DEBIT_NOTE),
)

/** The Vouchers module: the voucher kinds the user may create; a tap opens that module. */
@Composable
internal fun HomeScreen.VouchersContent(openModule: (HomeModule) -> Unit) {
    val prefs: SharedPrefs = koinInject()
    // An option with a null module is dropped here, so every row kept has one. For example, a role
    // granted only "entries.create", with moduleAllowed passing both notes, keeps Credit note and
    // Debit note and loses all four bills.
    val options = voucherOptions.filter { option ->
        val module = option.module ?: return@filter false
        moduleAllowed(module, prefs) && prefs.can(if (module == HomeModule.CREDIT_NOTE || module == HomeModule.DEBIT_NOTE) "entries.create" else "bills.create")
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is always the first item, even when no option survives.
        item { AppSectionHeader(title = "Vouchers", subtitle = "Choose what to record") }
        // With no option left, the empty state stands in for the cards, and the items call below
        // then adds nothing because the list is empty.
        if (options.isEmpty()) {
            item { EmptyState(title = "No vouchers available", subtitle = "Your role cannot create bills or notes.", icon = Icons.AutoMirrored.Filled.ReceiptLong) }
        }
        // Rows are keyed by title, so titles must stay distinct within voucherOptions. A duplicate
        // key makes LazyColumn throw.
        items(options, key = { it.title }) { option ->
            AppSurfaceCard {
                // The null-safe call would make a tap do nothing for a module-less option, though
                // the filter above already removes those.
                AppListRow(
                    title = option.title,
                    subtitle = option.subtitle,
                    leadingIcon = option.icon,
                    onClick = { option.module?.let(openModule) },
                )
            }
        }
    }
}
