package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalia.rensaren.util.SharedPrefs

// Helper to check if module is allowed based on permissions
 internal fun moduleAllowed(module: HomeModule, prefs: SharedPrefs): Boolean = when (module) {
    // No else branch, so adding a HomeModule entry will not compile until it gets an access rule
    // here. Dashboard and Profile are always shown.
    HomeModule.DASHBOARD, HomeModule.PROFILE -> true
    // These two check ownership, not a permission key, so no staff grant can expose them.
    HomeModule.STAFF_ACCESS, HomeModule.DEFAULTERS -> prefs.isBusinessOwner
    HomeModule.SALARY_RECORDS -> prefs.can("payroll.view")
    HomeModule.PRODUCTS -> prefs.can("inventory.view")
    // Either permission is enough to show Vouchers.
    HomeModule.VOUCHERS -> prefs.can("bills.view") || prefs.can("entries.create")
    HomeModule.BILLING, HomeModule.PURCHASE_BILL, HomeModule.SALE_RETURN, HomeModule.PURCHASE_RETURN -> prefs.can("bills.view")
    HomeModule.CREDIT_NOTE, HomeModule.DEBIT_NOTE -> prefs.can("entries.create")
    HomeModule.DAY_BOOK, HomeModule.REPORT_CENTER -> prefs.can("reports.view")
    // Uses the ledger flag rather than a can() key.
    HomeModule.REPORTS -> prefs.canViewLedger
    HomeModule.CUSTOMERS -> prefs.can("parties.view")
    HomeModule.DEMAND, HomeModule.EXPENSES -> prefs.can("operations.view")
}

// Module categories for section headers in drawer
 internal fun drawerSection(module: HomeModule): Pair<Int, String> = when (module) {
    // The Int is the section index paired with its header text.
    HomeModule.PROFILE,
    HomeModule.STAFF_ACCESS,
    HomeModule.SALARY_RECORDS,
    HomeModule.EXPENSES -> 2 to "ACCOUNTS & PEOPLE"
    HomeModule.DEFAULTERS,
    HomeModule.REPORTS,
    HomeModule.CUSTOMERS -> 1 to "CUSTOMERS & CREDIT"
    // Entries not listed above, including any new entry, fall to else and land in section 0,
    // "BUSINESS".
    HomeModule.REPORT_CENTER -> 3 to "ANALYTICS"
    else -> 0 to "BUSINESS"
}

// === DESKTOP SHORTCUT HEADER (Keyboard Shortcut Display) ===
 @Composable
internal fun DesktopShortcutHeader(onNavigate: (HomeModule) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2F5C9C))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // These entries call onNavigate directly and are not filtered through moduleAllowed. The
        // "Reports" label opens REPORTS, not REPORT_CENTER.
        listOf(
            Pair("Alt+H: Dashboard", HomeModule.DASHBOARD),
            Pair("Alt+P: Products", HomeModule.PRODUCTS),
            Pair("Alt+V: Vouchers", HomeModule.VOUCHERS),
            Pair("Alt+B: Billing", HomeModule.BILLING),
            Pair("Alt+C: Customers", HomeModule.CUSTOMERS),
            Pair("Alt+D: Day Book", HomeModule.DAY_BOOK),
            Pair("Alt+R: Reports", HomeModule.REPORTS)
        ).forEach { (label, mod) ->
            androidx.compose.material3.Text(
                text = label,
                modifier = Modifier
                    .clickable { onNavigate(mod) }
                    .padding(4.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
        }
    }
}
