/*
 * Defines a fixed catalogue of staff permission groups, from which the full permission set,
 * normalize and label all derive "group.action" strings or display text.
 */
package com.welsalia.rensaren.data.model

object StaffPermissions {
    val groups = listOf(
        StaffPermissionGroup("parties", "Customers & suppliers", "Customer details and opening balances", listOf("view", "create", "edit")),
        StaffPermissionGroup("bills", "Bills & returns", "Sale, purchase, returns and their attached payments", listOf("view", "create", "edit", "delete")),
        StaffPermissionGroup("entries", "Receipts & entries", "You gave, you got, credit/debit notes and bill payment corrections", listOf("view", "create", "edit", "delete")),
        StaffPermissionGroup("reports", "Reports", "All shop reports, day book and customer statements", listOf("view", "export")),
        StaffPermissionGroup("inventory", "Products & stock", "Product details, prices, stock and categories", listOf("view", "manage")),
        StaffPermissionGroup("operations", "Demand & expenses", "Demand records and business expenses", listOf("view", "manage")),
        StaffPermissionGroup("payroll", "Salary records", "Access to staff salary information", listOf("view", "manage")),
    )

    /**
     * Flattens the groups into strings such as "bills.delete"; seven groups yield 19 entries.
     */
    val all = groups.flatMap { group -> group.actions.map { "${group.key}.$it" } }.toSet()

    // Adds the permissions implied by the given ones: every action grants its group's view.
    fun normalize(values: Set<String>): Set<String> {
        // Works on a copy, so the caller's set is left unchanged.
        val normalized = values.toMutableSet()
        // A value without a dot keeps its whole text as the group, so "x" adds "x.view".
        values.forEach { permission ->
            normalized.add("${permission.substringBefore('.')}.view")
        }
        // Example: {"bills.edit"} becomes bills.edit, bills.view, parties.view and inventory.view.
        if (normalized.contains("bills.create") || normalized.contains("bills.edit")) {
            normalized += "parties.view"
            normalized += "inventory.view"
        }
        // Any entries permission, even just entries.view, adds parties.view.
        if (normalized.any { it.startsWith("entries.") }) normalized += "parties.view"
        return normalized
    }

    /**
     * Any action not listed, such as "manage", falls through to "Manage".
     */
    fun label(action: String): String = when (action) {
        "view" -> "View"
        "create" -> "Add"
        "edit" -> "Edit"
        "delete" -> "Delete"
        "export" -> "Download & share"
        else -> "Manage"
    }
}
