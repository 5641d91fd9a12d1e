/*
 * Lists the modules the home screen can show, each with the title and icon used wherever that
 * module is offered. Nothing here grants access or groups entries: moduleAllowed maps every entry
 * to a permission check, and drawerSection maps entries to drawer sections. The order of
 * declaration matters, since the dashboard fills its shortcut grid by walking the entries in this
 * order.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Reordering entries changes which shortcuts the dashboard shows first, because it keeps only the
 * first allowed ones that fit two rows.
 */
internal enum class HomeModule(val title: String, val icon: ImageVector) {
    DASHBOARD("Dashboard", Icons.Default.Dashboard),
    PRODUCTS("Products", Icons.Default.Inventory2),
    VOUCHERS("Vouchers", Icons.AutoMirrored.Filled.ReceiptLong),
    DAY_BOOK("Day Book", Icons.Default.Description),
    BILLING("Billing", Icons.AutoMirrored.Filled.ReceiptLong),
    PURCHASE_BILL("Purchase Bill", Icons.Default.Storefront),
    CREDIT_NOTE("Credit Note", Icons.Default.Description),
    DEBIT_NOTE("Debit Note", Icons.Default.Description),
    SALE_RETURN("Sale Return", Icons.Default.ShoppingCart),
    PURCHASE_RETURN("Purchase Return", Icons.Default.Storefront),
    DEMAND("Demand", Icons.Default.ShoppingCart),
    CUSTOMERS("Customers", Icons.Default.Groups),
    EXPENSES("Expenses", Icons.Default.AccountBalanceWallet),
    /**
     * The title shown for REPORTS is "Outstanding Customer"; the entry titled "Reports" is
     * REPORT_CENTER.
     */
    REPORTS("Outstanding Customer", Icons.Default.BarChart),
    DEFAULTERS("Defaulters", Icons.Default.PersonOff),
    PROFILE("Profile", Icons.Default.AccountCircle),
    STAFF_ACCESS("Staff & permissions", Icons.Default.Groups),
    SALARY_RECORDS("Salary records", Icons.Default.Groups),
    REPORT_CENTER("Reports", Icons.Default.BarChart)
}
