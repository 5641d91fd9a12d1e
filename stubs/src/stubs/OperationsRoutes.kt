// Stand-in for the app's API server: what shops record besides bills and ledgers (demand,
// expenses, salary records) and /api/v1/business/day-book, the bills and note entries of a date
// range, for the business named by X-Business-Id.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Serializable
private class DemandBody(
    val productName: String? = null,
    val categoryName: String? = null,
    val expectedQuantity: Int? = null,
    val customerName: String? = null,
)

@Serializable
private class ExpenseBody(
    val title: String? = null,
    val category: String? = null,
    val amount: Double? = null,
    val paymentMode: String? = null,
)

@Serializable
private class SalaryRecordBody(
    val name: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val salary: Double? = null,
)

private val SALARY_PHONE = Regex("^[6-9]\\d{9}$")

/** The day book's types and the summary field each one counts in. */
private val DAY_BOOK_TYPES = linkedMapOf(
    "sale" to "sale",
    "purchase" to "purchase",
    "sale_return" to "saleReturn",
    "purchase_return" to "purchaseReturn",
    "credit_note" to "creditNote",
    "debit_note" to "debitNote",
)

fun Route.operationsRoutes(store: Store) = route("/business") {
    // A product customers asked for; it joins the queue as "open".
    post("/demand") {
        val ctx = call.businessCaller(store)
        ctx.require("operations.manage")
        val body = call.receive<DemandBody>()
        val productName = body.productName.required("productName")
        val quantity = body.expectedQuantity ?: 1
        if (quantity <= 0) throw ApiError.badRequest("expectedQuantity must be greater than 0")
        val item = buildJsonObject {
            put("_id", Store.newId())
            put("productName", productName)
            put("categoryName", body.categoryName.blankToNull())
            put("expectedQuantity", quantity)
            put("customerName", body.customerName.blankToNull())
            put("status", "open")
            put("createdAt", store.now())
        }
        store.tx { demandOf(ctx.business.id).add(item) }
        call.ok(item, message = "Demand item added", status = HttpStatusCode.Created)
    }

    post("/expenses") {
        val ctx = call.businessCaller(store)
        ctx.require("operations.manage")
        val body = call.receive<ExpenseBody>()
        val title = body.title.required("title")
        val amount = body.amount
        if (amount == null || !amount.isFinite() || amount <= 0.0) throw ApiError.badRequest("amount must be greater than 0")
        val expense = buildJsonObject {
            put("_id", Store.newId())
            put("title", title)
            put("category", body.category?.trim().orEmpty())
            put("amount", amount)
            put("paymentMode", body.paymentMode.blankToNull() ?: "cash")
            put("createdAt", store.now())
        }
        store.tx { expensesOf(ctx.business.id).add(expense) }
        call.ok(expense, message = "Expense added", status = HttpStatusCode.Created)
    }

    // A staff member's salary record (no login: staff access is /staff-access).
    post("/staff") {
        val ctx = call.businessCaller(store)
        ctx.require("payroll.manage")
        val body = call.receive<SalaryRecordBody>()
        val name = body.name.required("name")
        if (name.length < 2) throw ApiError.badRequest("name must be at least 2 characters")
        val phone = body.phone.blankToNull()
        if (phone != null && !SALARY_PHONE.matches(phone)) throw ApiError.badRequest("Enter a valid 10-digit mobile number.")
        val salary = body.salary ?: 0.0
        if (!salary.isFinite() || salary < 0.0) throw ApiError.badRequest("salary must be 0 or more")
        val record = buildJsonObject {
            put("_id", Store.newId())
            put("name", name)
            put("phone", phone)
            put("role", body.role.blankToNull() ?: "Staff")
            put("salary", salary)
            put("status", "active")
            put("createdAt", store.now())
        }
        store.tx { salaryRecordsOf(ctx.business.id).add(record) }
        call.ok(record, message = "Staff added", status = HttpStatusCode.Created)
    }

    // Bills and credit/debit notes dated from `start` to `end` (yyyy-MM-dd, both included, in the
    // ledger's calendar), newest first, with a count and amount per type. Cancelled ones are left out.
    get("/day-book") {
        val ctx = call.businessCaller(store)
        ctx.require("reports.view")
        val start = dayParam("start", call.request.queryParameters["start"])
        val end = dayParam("end", call.request.queryParameters["end"])
        if (end.isBefore(start)) throw ApiError.badRequest("End date cannot be before start date.")
        fun inRange(createdAt: String?): Boolean {
            val day = createdAt?.let { runCatching { Instant.parse(it).atZone(LEDGER_ZONE).toLocalDate() }.getOrNull() } ?: return false
            return !day.isBefore(start) && !day.isAfter(end)
        }
        val entries = store.tx {
            val id = ctx.business.id
            val bills = billsOf(id)
                .filter { it.text("billType") in DAY_BOOK_TYPES && it.text("status") != "cancelled" && inRange(it.text("createdAt")) }
                .map { bill ->
                    buildJsonObject {
                        put("id", bill.text("_id"))
                        put("type", bill.text("billType"))
                        put("source", "bill")
                        put("billNumber", bill.text("billNumber"))
                        put("customerId", bill.text("customerId"))
                        put("customerName", bill.text("customerName"))
                        put("customerPhone", bill.text("customerPhone"))
                        put("amount", bill.amount("total"))
                        put("paidAmount", bill.amount("paidAmount"))
                        put("creditAmount", bill.amount("creditAmount"))
                        put("paymentMode", bill.text("paymentMode"))
                        put("note", bill.text("notes"))
                        put("createdAt", bill.text("createdAt"))
                    }
                }
            val notes = customersOf(id).flatMap { customer ->
                ledgerOf(id, customer.id)
                    .filter { it.bill == null && it.type in DAY_BOOK_TYPES && it.status != "cancelled" && inRange(it.createdAt) }
                    .map { entry ->
                        buildJsonObject {
                            put("id", entry.id)
                            put("type", entry.type)
                            put("source", "ledger")
                            put("customerId", customer.id)
                            put("customerName", customer.name)
                            put("customerPhone", customer.mobileNo)
                            put("amount", entry.amount)
                            put("paymentMode", entry.paymentMode)
                            put("note", entry.note)
                            put("createdAt", entry.createdAt)
                        }
                    }
            }
            (bills + notes).sortedByDescending { Instant.parse(it.text("createdAt")!!) }
        }
        val book = buildJsonObject {
            put("start", start.toString())
            put("end", end.toString())
            putJsonObject("summary") {
                put("totalEntries", entries.size)
                put("totalAmount", cents(entries.sumOf { it.amount("amount") }))
                DAY_BOOK_TYPES.forEach { (type, field) ->
                    val ofType = entries.filter { it.text("type") == type }
                    putJsonObject(field) {
                        put("count", ofType.size)
                        put("amount", cents(ofType.sumOf { it.amount("amount") }))
                    }
                }
            }
            putJsonArray("entries") { entries.forEach { add(it) } }
        }
        call.ok(book)
    }
}

private fun dayParam(name: String, value: String?): LocalDate =
    value?.trim()?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: throw ApiError.badRequest("$name must be a date (yyyy-MM-dd)")

private fun cents(value: Double): Double = Math.round(value * 100) / 100.0

private fun JsonObject.amount(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
