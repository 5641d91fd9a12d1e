// Stand-in for the app's API server: what the home dashboard loads besides products and customers
// (bills, demand, staff, expenses, outstanding customers, defaulters) and
// /api/v1/business/reports/summary, kept per business (X-Business-Id).
package stubs

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun Route.homeRoutes(store: Store) {
    // The defaulters this business added, newest first, by status ("all" for every one); owners only.
    get("/defaulters") {
        val ctx = call.businessCaller(store)
        if (ctx.access.role != "owner") throw ApiError.forbidden("Only the business owner can view defaulters.", "PERMISSION_DENIED")
        val status = call.request.queryParameters["status"] ?: "all"
        val items = store.tx {
            defaultersOf(ctx.business.id).asReversed().filter { status == "all" || it.string("status") == status }
        }
        val (page, meta) = call.page(items)
        call.ok(page, meta = meta)
    }
    route("/business") { businessRecordRoutes(store) }
}

private fun Route.businessRecordRoutes(store: Store) {
    // Newest first, paged by `page` and `limit`.
    listRoute(store, "/bills", "bills.view") { billsOf(it) }
    listRoute(store, "/demand", "operations.view") { demandOf(it) }
    // The salary records an owner added (OperationsRoutes.kt), as StaffMemberModel reads them.
    listRoute(store, "/staff", "payroll.view") { salaryRecordsOf(it) }
    listRoute(store, "/expenses", "operations.view") { expensesOf(it) }

    // Every customer account with its ledger balance (LedgerStore.kt), settled ones included, as the
    // Outstanding Customer list shows them. A positive balance is owed by the customer.
    get("/customers/outstanding") {
        val ctx = call.businessCaller(store)
        if ("reports.view" !in ctx.access.permissions) ctx.require("entries.view")
        val items = store.tx {
            customersOf(ctx.business.id)
                .map { it to customerBalance(ctx.business.id, it.id) }
                .sortedBy { (c, _) -> c.name.lowercase() }
                .map { (c, balance) ->
                    buildJsonObject {
                        put("customerId", c.id)
                        put("name", c.name)
                        put("mobileNo", c.mobileNo)
                        put("balance", balance)
                        put("lastUpdated", (listOf(c.updatedAt) + ledgerOf(ctx.business.id, c.id).map { it.createdAt }).maxBy { java.time.Instant.parse(it) })
                        put("photo", c.photo)
                    }
                }
        }
        call.ok(JsonArray(items))
    }

    // Sales are the "sale" bills (cost from their lines' unit cost); expenses add up the expense
    // records, and staff salaries the monthly salary of the active salary records; low stock is
    // stock at or below the alert.
    get("/reports/summary") {
        val ctx = call.businessCaller(store)
        ctx.require("reports.view")
        val summary = store.tx {
            val id = ctx.business.id
            val sales = billsOf(id).filter { it.string("billType") == "sale" }
            val products = productsOf(id)
            buildJsonObject {
                putJsonObject("sales") {
                    put("total", sales.sumOf { it.number("total") })
                    put("gst", sales.sumOf { it.number("gstTotal") })
                    put("cost", sales.sumOf { bill ->
                        bill["items"]?.jsonArray.orEmpty().sumOf { line ->
                            val item = line.jsonObject
                            item.number("unitCost") * ((item["quantity"] as? JsonPrimitive)?.intOrNull ?: 0)
                        }
                    })
                    put("bills", sales.size)
                }
                putJsonObject("expenses") {
                    put("total", expensesOf(id).sumOf { it.number("amount") })
                    put("staffSalaryMonthly", salaryRecordsOf(id).filter { it.string("status") == "active" }.sumOf { it.number("salary") })
                }
                putJsonObject("profit") {}
                putJsonObject("inventory") {
                    putJsonArray("lowStock") {
                        products.filter { it.stock <= it.lowStockThreshold }.sortedBy { it.stock }.forEach { add(productJson(id, it)) }
                    }
                    putJsonArray("topSellers") {
                        products.filter { it.soldQuantity > 0 }.sortedByDescending { it.soldQuantity }.take(5).forEach { add(productJson(id, it)) }
                    }
                }
            }
        }
        call.ok(summary)
    }
}

private fun Route.listRoute(store: Store, path: String, permission: String, records: Store.(String) -> List<JsonObject>) =
    get(path) {
        val ctx = call.businessCaller(store)
        ctx.require(permission)
        val items = store.tx { records(ctx.business.id).asReversed().toList() }
        val (page, meta) = call.page(items)
        call.ok(page, meta = meta)
    }

private fun JsonObject.number(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
