// Stand-in for the app's API server: /api/v1/business/reports/runs, the reports center. A run
// computes its rows once, when it is created, from the business's bills (Store.bills), ledger
// entries (LedgerStore.kt), expenses (Store.expenses) and defaulters (Store.defaulters) under the
// filters; it stays "running" for a moment, then its rows are paged and sorted, and exported as
// CSV or PDF from the same rows.
package stubs

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/** The filters the app sends (its ReportFilters, with default values left out). */
@Serializable
data class ReportFilterBody(
    val kind: String = "outstanding",
    val start: String? = null,
    val end: String? = null,
    val customerIds: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val modes: List<String> = emptyList(),
    val statuses: List<String> = emptyList(),
    val registration: String = "all",
    val gstRates: List<Double> = emptyList(),
    val group: String = "",
    val state: String = "",
    val search: String = "",
    val groups: List<String> = emptyList(),
    val includeUngrouped: Boolean = false,
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
    val dateBasis: String = "added",
)

data class ReportColumnDef(val key: String, val title: String, val type: String = "text")

/** One row: its cells as shown, the values it sorts by, and the record it came from. */
data class ReportLine(val id: String, val cells: Map<String, String>, val sort: Map<String, Comparable<*>>, val source: JsonObject)

data class ReportExportRecord(
    val id: String,
    val format: String,
    val fileName: String,
    val mime: String,
    val bytes: ByteArray,
    val readyAt: Instant,
    var cancelled: Boolean = false,
)

data class ReportRunRecord(
    val id: String,
    val businessId: String,
    val filters: JsonObject,
    val body: ReportFilterBody,
    val columns: List<ReportColumnDef>,
    val lines: List<ReportLine>,
    val summary: Map<String, Double>,
    val warnings: List<String>,
    val createdAt: Instant,
    val readyAt: Instant,
    val expiresAt: Instant,
    var cancelled: Boolean = false,
    val exports: LinkedHashMap<String, ReportExportRecord> = LinkedHashMap(),
)

/** How long a run "works" before it is ready, so a run in progress can be watched and cancelled. */
const val REPORT_RUN_MILLIS = 1_500L
const val REPORT_EXPORT_MILLIS = 400L
const val REPORT_KEEP_MINUTES = 30L
const val REPORT_PAGE_SIZE = 25
const val REPORT_PARTY_LIMIT = 100

private val REPORT_KINDS = mapOf(
    "outstanding" to "Outstanding balances",
    "sales" to "Sales",
    "purchase" to "Purchases",
    "gst" to "GST summary",
    "payments" to "Payments",
    "expenses" to "Expenses",
    "defaulters" to "Defaulters",
    "all" to "All transactions",
)
private val SALE_TYPES = listOf("sale", "sale_return")
private val PURCHASE_TYPES = listOf("purchase", "purchase_return")
private val PAYMENT_TYPES = listOf("you_got", "you_gave", "bill_receipt", "bill_payment")

fun Route.reportRoutes(store: Store) {
    route("/business/reports/runs") {
        post {
            val ctx = call.businessCaller(store)
            ctx.require("reports.view")
            val filters = call.receive<JsonObject>()
            val body = runCatching { stubJson.decodeFromJsonElement(ReportFilterBody.serializer(), filters) }
                .getOrElse { throw ApiError.badRequest("Invalid report filters.") }
            validate(body)
            if (body.kind == "defaulters" && ctx.access.role != "owner") {
                throw ApiError.forbidden("Only the business owner can view defaulters.", "PERMISSION_DENIED")
            }
            val run = store.tx {
                val now = Instant.now()
                val (columns, built) = buildReport(ctx.business.id, body)
                ReportRunRecord(
                    id = Store.newId(),
                    businessId = ctx.business.id,
                    filters = filters,
                    body = body,
                    columns = columns,
                    lines = built.lines,
                    summary = built.summary,
                    warnings = built.warnings,
                    createdAt = now,
                    readyAt = now.plusMillis(REPORT_RUN_MILLIS),
                    expiresAt = now.plusSeconds(REPORT_KEEP_MINUTES * 60),
                ).also { reportRuns[it.id] = it }
            }
            call.ok(buildJsonObject { put("id", run.id) }, status = HttpStatusCode.Created)
        }
        get("/{id}") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.view")
            val run = store.tx { findRun(ctx.business.id, call.parameters["id"]) }
            call.ok(runJson(run))
        }
        delete("/{id}") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.view")
            store.tx { findRun(ctx.business.id, call.parameters["id"]).cancelled = true }
            call.ok(buildJsonObject { put("cancelled", true) })
        }
        // One page of the rows, sorted by a column of the run (ties: oldest first).
        get("/{id}/rows") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.view")
            val run = store.tx { findRun(ctx.business.id, call.parameters["id"]) }
            requireReady(run)
            val params = call.request.queryParameters
            val sort = params["sort"]?.takeIf(String::isNotBlank) ?: "date"
            val direction = params["direction"]?.takeIf(String::isNotBlank) ?: "asc"
            if (direction !in listOf("asc", "desc")) throw ApiError.badRequest("direction must be asc or desc")
            if (run.columns.none { it.key == sort } && sort != "date") throw ApiError.badRequest("This report cannot be sorted by $sort.")
            val sorted = sortLines(run.lines, sort, direction == "desc")
            val pages = maxOf(1, (sorted.size + REPORT_PAGE_SIZE - 1) / REPORT_PAGE_SIZE)
            val page = (params["page"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
            val slice = sorted.drop((page - 1) * REPORT_PAGE_SIZE).take(REPORT_PAGE_SIZE)
            call.ok(buildJsonObject {
                put("rows", JsonArray(slice.map(::lineJson)))
                put("page", page)
                put("pages", pages)
                put("count", sorted.size)
            })
        }
        post("/{id}/exports") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.export")
            val format = call.receive<JsonObject>()["format"]?.let { (it as? JsonPrimitive)?.content }?.lowercase()
            if (format !in listOf("csv", "pdf")) throw ApiError.badRequest("format must be csv or pdf")
            val run = store.tx { findRun(ctx.business.id, call.parameters["id"]) }
            requireReady(run)
            val lines = sortLines(run.lines, "date", false)
            val bytes = if (format == "csv") reportCsv(run.columns, lines) else reportPdf(run, lines)
            val name = "${run.body.kind}_report_${run.body.start ?: "all"}_${run.body.end ?: LocalDate.now(LEDGER_ZONE)}.$format"
            val export = ReportExportRecord(
                Store.newId(), format!!, name, if (format == "csv") "text/csv" else "application/pdf", bytes,
                Instant.now().plusMillis(REPORT_EXPORT_MILLIS),
            )
            store.tx { run.exports[export.id] = export }
            call.ok(exportJson(run, export), status = HttpStatusCode.Created)
        }
        get("/{id}/exports/{workId}") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.export")
            val (run, export) = store.tx { findRun(ctx.business.id, call.parameters["id"]).let { it to findExport(it, call.parameters["workId"]) } }
            call.ok(exportJson(run, export))
        }
        delete("/{id}/exports/{workId}") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.export")
            store.tx { findExport(findRun(ctx.business.id, call.parameters["id"]), call.parameters["workId"]).cancelled = true }
            call.ok(buildJsonObject { put("cancelled", true) })
        }
        // The file itself, without the envelope; an expired or cancelled run or export answers 410.
        get("/{id}/exports/{workId}/download") {
            val ctx = call.businessCaller(store)
            ctx.require("reports.export")
            val (run, export) = store.tx { findRun(ctx.business.id, call.parameters["id"]).let { it to findExport(it, call.parameters["workId"]) } }
            if (run.cancelled || export.cancelled || run.expiresAt.isBefore(Instant.now())) {
                throw ApiError(HttpStatusCode.Gone, "Report expired. Generate a new preview.", "REPORT_EXPIRED")
            }
            if (export.readyAt.isAfter(Instant.now())) throw ApiError(HttpStatusCode.Conflict, "The export is not ready yet.", "EXPORT_NOT_READY")
            call.response.header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, export.fileName).toString())
            call.respondBytes(export.bytes, ContentType.parse(export.mime))
        }
    }
}

private fun validate(body: ReportFilterBody) {
    if (body.kind !in REPORT_KINDS) throw ApiError.badRequest("Unknown report: ${body.kind}")
    val start = body.start?.let(::reportDay)
    val end = body.end?.let(::reportDay)
    if (start != null && end != null && start.isAfter(end)) throw ApiError.badRequest("The start date must be on or before the end date.")
    if (body.customerIds.size > REPORT_PARTY_LIMIT) throw ApiError.badRequest("Choose up to $REPORT_PARTY_LIMIT parties.")
    if (body.registration !in listOf("all", "registered", "unregistered")) throw ApiError.badRequest("registration must be all, registered or unregistered")
    if (body.dateBasis !in listOf("added", "updated")) throw ApiError.badRequest("dateBasis must be added or updated")
    if (body.minAmount != null && body.maxAmount != null && body.minAmount > body.maxAmount) {
        throw ApiError.badRequest("The minimum amount must not exceed the maximum.")
    }
}

private fun reportDay(value: String): LocalDate =
    try { LocalDate.parse(value) } catch (_: DateTimeParseException) { throw ApiError.badRequest("Dates must be yyyy-MM-dd") }

private fun Store.findRun(businessId: String, id: String?): ReportRunRecord =
    reportRuns[id]?.takeIf { it.businessId == businessId } ?: throw ApiError.notFound("Report not found.")

private fun findExport(run: ReportRunRecord, id: String?): ReportExportRecord =
    run.exports[id] ?: throw ApiError.notFound("Export not found.")

private fun requireReady(run: ReportRunRecord) {
    if (run.expiresAt.isBefore(Instant.now())) throw ApiError(HttpStatusCode.Gone, "Report expired. Generate a new preview.", "REPORT_EXPIRED")
    if (run.cancelled) throw ApiError(HttpStatusCode.Conflict, "This report was cancelled. Generate it again.", "REPORT_CANCELLED")
    if (run.readyAt.isAfter(Instant.now())) throw ApiError(HttpStatusCode.Conflict, "The report is still being prepared.", "REPORT_NOT_READY")
}

private fun runStatus(run: ReportRunRecord): String = when {
    run.cancelled -> "cancelled"
    run.readyAt.isAfter(Instant.now()) -> "running"
    else -> "ready"
}

private fun runJson(run: ReportRunRecord): JsonObject = buildJsonObject {
    val status = runStatus(run)
    put("id", run.id)
    put("status", status)
    put("count", run.lines.size)
    val elapsed = (Instant.now().toEpochMilli() - run.createdAt.toEpochMilli()).coerceIn(0, REPORT_RUN_MILLIS)
    put("processed", if (status == "running") (run.lines.size * elapsed / REPORT_RUN_MILLIS).toInt() else run.lines.size)
    put("filters", run.filters)
    putJsonArray("columns") {
        run.columns.forEach { c -> add(buildJsonObject { put("key", c.key); put("title", c.title); put("type", c.type) }) }
    }
    putJsonObject("summary") { run.summary.forEach { (key, value) -> put(key, value) } }
    putJsonArray("warnings") { run.warnings.forEach { add(JsonPrimitive(it)) } }
    put("createdAt", run.createdAt.toString())
    put("expiresAt", run.expiresAt.toString())
    if (status == "cancelled") put("error", "Report cancelled. Generate again.")
}

private fun exportJson(run: ReportRunRecord, export: ReportExportRecord): JsonObject = buildJsonObject {
    val status = when {
        export.cancelled -> "cancelled"
        export.readyAt.isAfter(Instant.now()) -> "running"
        else -> "ready"
    }
    put("id", export.id)
    put("format", export.format)
    put("status", status)
    put("processed", if (status == "ready") run.lines.size else 0)
    put("fileName", export.fileName)
    put("mime", export.mime)
    if (status == "cancelled") put("error", "Export cancelled.")
}

private fun lineJson(line: ReportLine): JsonObject = buildJsonObject {
    put("id", line.id)
    putJsonObject("cells") { line.cells.forEach { (key, value) -> put(key, value) } }
    put("source", line.source)
}

private fun sortLines(lines: List<ReportLine>, key: String, descending: Boolean): List<ReportLine> {
    @Suppress("UNCHECKED_CAST")
    val byKey = Comparator<ReportLine> { a, b ->
        val x = a.sort[key] as Comparable<Any>?
        val y = b.sort[key] as Comparable<Any>?
        when {
            x == null && y == null -> 0
            x == null -> -1
            y == null -> 1
            else -> x.compareTo(y)
        }
    }
    val primary = if (descending) byKey.reversed() else byKey
    @Suppress("UNCHECKED_CAST")
    return lines.sortedWith(primary.thenBy { it.sort["date"] as Instant? }.thenBy { it.id })
}

// ---- Building the rows ------------------------------------------------------------------------

private class Built(val lines: List<ReportLine>, val summary: Map<String, Double>, val warnings: List<String>)

private fun money(value: Double) = "%.2f".format(value)

private fun round2(value: Double) = Math.round(value * 100) / 100.0

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun JsonObject.num(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun instantOf(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }

private fun source(type: String, id: String, customerId: String? = null) = buildJsonObject {
    put("type", type)
    put("id", id)
    if (customerId != null) put("customerId", customerId)
}

/** The party a record belongs to, for the party filters: its customer, or what the record says. */
private class Party(val id: String?, val name: String, val phone: String?, val group: String, val state: String?, val gstNo: String?)

private fun Store.buildReport(businessId: String, f: ReportFilterBody): Pair<List<ReportColumnDef>, Built> {
    val customers = customersOf(businessId).associateBy { it.id }
    val warnings = mutableListOf<String>()
    val missing = f.customerIds.count { it !in customers }
    if (missing > 0) warnings += "$missing selected parties are no longer available and were left out."
    val start = f.start?.let(::reportDay)
    val end = f.end?.let(::reportDay)
    fun inRange(at: Instant?): Boolean {
        if (start == null && end == null) return true
        val day = at?.atZone(LEDGER_ZONE)?.toLocalDate() ?: return false
        return (start == null || !day.isBefore(start)) && (end == null || !day.isAfter(end))
    }
    val groups = f.groups.ifEmpty { listOfNotNull(f.group.takeIf(String::isNotBlank)) }.map { it.trim().lowercase() }
    fun partyOf(customerId: String?, name: String?, phone: String?, state: String?, gstNo: String?): Party {
        val c = customerId?.let { customers[it] }
        return Party(c?.id ?: customerId, c?.name ?: name.orEmpty(), c?.mobileNo ?: phone, c?.group.orEmpty().trim().lowercase(), c?.state ?: state, c?.gstNo ?: gstNo)
    }
    fun partyMatches(p: Party): Boolean {
        if (f.customerIds.isNotEmpty() && p.id !in f.customerIds) return false
        if ((groups.isNotEmpty() || f.includeUngrouped) && !(p.group in groups || (f.includeUngrouped && p.group.isBlank()))) return false
        if (f.state.isNotBlank() && !p.state.orEmpty().trim().equals(f.state.trim(), ignoreCase = true)) return false
        if (f.registration == "registered" && p.gstNo.isNullOrBlank()) return false
        if (f.registration == "unregistered" && !p.gstNo.isNullOrBlank()) return false
        return true
    }
    fun amountMatches(amount: Double) = (f.minAmount == null || amount >= f.minAmount) && (f.maxAmount == null || amount <= f.maxAmount)
    fun listMatches(list: List<String>, value: String?) = list.isEmpty() || value in list

    val bills = billsOf(businessId).map { bill ->
        bill to partyOf(bill.str("customerId"), bill.str("customerName"), bill.str("customerPhone"), bill.str("customerState"), bill.str("customerGstNo"))
    }
    fun billMatches(bill: JsonObject, party: Party, types: List<String>): Boolean =
        bill.str("billType") in types && listMatches(f.types, bill.str("billType")) && listMatches(f.modes, bill.str("paymentMode")) &&
            listMatches(f.statuses, bill.str("status") ?: "paid") && inRange(instantOf(bill.str("createdAt"))) && partyMatches(party) &&
            (f.gstRates.isEmpty() || bill["items"]?.jsonArray.orEmpty().any { it.jsonObject.num("gstPercent") in f.gstRates }) &&
            amountMatches(bill.num("total"))
    fun billLine(bill: JsonObject, party: Party, id: String = "bill-${bill.str("_id")}", cells: Map<String, String> = emptyMap()): ReportLine {
        val at = instantOf(bill.str("createdAt"))
        val base = mapOf(
            "date" to bill.str("createdAt").orEmpty(),
            "reference" to bill.str("billNumber").orEmpty(),
            "party" to party.name,
            "gstin" to party.gstNo.orEmpty(),
            "type" to bill.str("billType").orEmpty(),
            "mode" to bill.str("paymentMode").orEmpty(),
            "status" to (bill.str("status") ?: "paid"),
            "taxable" to money(bill.num("subtotal")),
            "gst" to money(bill.num("gstTotal")),
            "amount" to money(bill.num("total")),
            "paid" to money(bill.num("paidAmount")),
            "credit" to money(bill.num("creditAmount")),
        ) + cells
        return ReportLine(id, base, sortValues(base, at), source("bill", bill.str("_id").orEmpty(), party.id))
    }
    val billColumns = listOf(
        ReportColumnDef("date", "Date", "date"), ReportColumnDef("reference", "Bill no."), ReportColumnDef("party", "Party"),
        ReportColumnDef("gstin", "GSTIN"), ReportColumnDef("type", "Type"), ReportColumnDef("mode", "Mode"), ReportColumnDef("status", "Status"),
        ReportColumnDef("taxable", "Taxable", "money"), ReportColumnDef("gst", "GST", "money"), ReportColumnDef("amount", "Amount", "money"),
        ReportColumnDef("paid", "Paid", "money"), ReportColumnDef("credit", "Credit", "money"),
    )
    fun sign(type: String?) = if (type?.endsWith("_return") == true) -1.0 else 1.0
    fun cancelled(bill: JsonObject) = bill.str("status") == "cancelled"

    // Every ledger entry with its customer (the opening balance included).
    val entries = customers.values.flatMap { c -> ledgerEntries(businessId, c.id).map { it to c } }
    fun entryParty(c: Customer) = Party(c.id, c.name, c.mobileNo, c.group.orEmpty().trim().lowercase(), c.state, c.gstNo)
    fun entryLine(entry: LedgerEntry, c: Customer): ReportLine {
        val cells = mapOf(
            "date" to entry.createdAt,
            "party" to c.name,
            "type" to entry.type,
            "mode" to entry.paymentMode.orEmpty(),
            "status" to entry.status.orEmpty(),
            "amount" to money(entry.amount),
            "reference" to entry.bill?.str("billNumber").orEmpty(),
            "note" to entry.note.orEmpty(),
        )
        return ReportLine("ledger-${entry.id}", cells, sortValues(cells, instantOf(entry.createdAt)), source("ledger", entry.id, c.id))
    }
    val entryColumns = listOf(
        ReportColumnDef("date", "Date", "date"), ReportColumnDef("party", "Party"), ReportColumnDef("type", "Type"),
        ReportColumnDef("mode", "Mode"), ReportColumnDef("status", "Status"), ReportColumnDef("amount", "Amount", "money"),
        ReportColumnDef("reference", "Bill no."), ReportColumnDef("note", "Note"),
    )

    return when (f.kind) {
        "outstanding" -> {
            val columns = listOf(
                ReportColumnDef("party", "Party"), ReportColumnDef("phone", "Phone"), ReportColumnDef("group", "Group"),
                ReportColumnDef("opening", "Opening", "money"), ReportColumnDef("debit", "Debit", "money"),
                ReportColumnDef("credit", "Credit", "money"), ReportColumnDef("closing", "Closing", "money"),
            )
            val lines = customers.values.filter { partyMatches(entryParty(it)) }.mapNotNull { c ->
                var opening = 0.0; var debit = 0.0; var credit = 0.0
                ledgerEntries(businessId, c.id).forEach { e ->
                    val day = instantOf(e.createdAt)?.atZone(LEDGER_ZONE)?.toLocalDate()
                    val delta = e.delta()
                    when {
                        start != null && day != null && day.isBefore(start) -> opening += delta
                        end != null && day != null && day.isAfter(end) -> Unit
                        delta >= 0 -> debit += delta
                        else -> credit -= delta
                    }
                }
                val closing = round2(opening + debit - credit)
                if (opening == 0.0 && debit == 0.0 && credit == 0.0) return@mapNotNull null
                if (!amountMatches(closing)) return@mapNotNull null
                val cells = mapOf(
                    "party" to c.name, "phone" to c.mobileNo.orEmpty(), "group" to c.group.orEmpty(),
                    "opening" to money(opening), "debit" to money(debit), "credit" to money(credit), "closing" to money(closing),
                )
                ReportLine("customer-${c.id}", cells, sortValues(cells, null), source("customer", c.id, c.id))
            }
            val closings = lines.map { it.cells.getValue("closing").toDouble() }
            columns to Built(lines, mapOf("receivable" to round2(closings.filter { it > 0 }.sum()), "payable" to round2(-closings.filter { it < 0 }.sum())), warnings)
        }
        "sales", "purchase" -> {
            val types = if (f.kind == "sales") SALE_TYPES else PURCHASE_TYPES
            val matched = bills.filter { (bill, party) -> billMatches(bill, party, types) }
            val counted = matched.filterNot { cancelled(it.first) }
            if (counted.size < matched.size) warnings += "Cancelled bills are listed but left out of the totals."
            val summary = mapOf(
                "taxable" to round2(counted.sumOf { sign(it.first.str("billType")) * it.first.num("subtotal") }),
                "gst" to round2(counted.sumOf { sign(it.first.str("billType")) * it.first.num("gstTotal") }),
                "amount" to round2(counted.sumOf { sign(it.first.str("billType")) * it.first.num("total") }),
                "paid" to round2(counted.sumOf { sign(it.first.str("billType")) * it.first.num("paidAmount") }),
                "credit" to round2(counted.sumOf { sign(it.first.str("billType")) * it.first.num("creditAmount") }),
            )
            billColumns to Built(matched.map { (bill, party) -> billLine(bill, party) }, summary, warnings)
        }
        "gst" -> {
            val columns = listOf(
                ReportColumnDef("date", "Date", "date"), ReportColumnDef("reference", "Bill no."), ReportColumnDef("party", "Party"),
                ReportColumnDef("gstin", "GSTIN"), ReportColumnDef("type", "Type"), ReportColumnDef("rate", "GST rate", "percent"),
                ReportColumnDef("taxable", "Taxable", "money"), ReportColumnDef("gst", "GST", "money"), ReportColumnDef("amount", "Amount", "money"),
            )
            var output = 0.0; var input = 0.0
            val lines = bills.filter { (bill, party) -> !cancelled(bill) && billMatches(bill, party, SALE_TYPES + PURCHASE_TYPES) }.flatMap { (bill, party) ->
                bill["items"]?.jsonArray.orEmpty().map { it.jsonObject }.groupBy { it.num("gstPercent") }
                    .filterKeys { f.gstRates.isEmpty() || it in f.gstRates }
                    .map { (rate, items) ->
                        val taxable = round2(items.sumOf { it.num("taxableAmount") })
                        val gst = round2(items.sumOf { it.num("gstAmount") })
                        val signed = sign(bill.str("billType")) * gst
                        if (bill.str("billType") in SALE_TYPES) output += signed else input += signed
                        billLine(bill, party, "bill-${bill.str("_id")}-$rate", mapOf(
                            "rate" to rate.toString(), "taxable" to money(taxable), "gst" to money(gst), "amount" to money(taxable + gst),
                        ))
                    }
            }
            columns to Built(lines, mapOf("output" to round2(output), "input" to round2(input), "net" to round2(output - input)), warnings)
        }
        "payments" -> {
            val lines = entries.filter { (e, c) ->
                e.type in PAYMENT_TYPES && listMatches(f.types, e.type) && listMatches(f.modes, e.paymentMode ?: "cash") &&
                    inRange(instantOf(e.createdAt)) && partyMatches(entryParty(c)) && amountMatches(e.amount)
            }
            val live = lines.filter { it.first.status != "cancelled" }
            val summary = mapOf(
                "received" to round2(live.filter { it.first.type in listOf("you_got", "bill_receipt") }.sumOf { it.first.amount }),
                "paid" to round2(live.filter { it.first.type in listOf("you_gave", "bill_payment") }.sumOf { it.first.amount }),
            )
            entryColumns to Built(lines.map { (e, c) -> entryLine(e, c) }, summary, warnings)
        }
        "expenses" -> {
            val columns = listOf(
                ReportColumnDef("date", "Date", "date"), ReportColumnDef("reference", "Expense"), ReportColumnDef("type", "Category"),
                ReportColumnDef("mode", "Mode"), ReportColumnDef("amount", "Amount", "money"),
            )
            val lines = expensesOf(businessId).filter {
                listMatches(f.modes, it.str("paymentMode") ?: "cash") && inRange(instantOf(it.str("createdAt"))) && amountMatches(it.num("amount"))
            }.map { expense ->
                val cells = mapOf(
                    "date" to expense.str("createdAt").orEmpty(), "reference" to expense.str("title").orEmpty(),
                    "type" to expense.str("category").orEmpty(), "mode" to (expense.str("paymentMode") ?: "cash"), "amount" to money(expense.num("amount")),
                )
                ReportLine("expense-${expense.str("_id")}", cells, sortValues(cells, instantOf(expense.str("createdAt"))), source("expense", expense.str("_id").orEmpty()))
            }
            columns to Built(lines, mapOf("amount" to round2(lines.sumOf { it.cells.getValue("amount").toDouble() })), warnings)
        }
        "defaulters" -> {
            val columns = listOf(
                ReportColumnDef("date", "Date", "date"), ReportColumnDef("party", "Name"), ReportColumnDef("phone", "Phone"),
                ReportColumnDef("status", "Status"), ReportColumnDef("defaulted", "Defaulted", "money"), ReportColumnDef("amount", "Amount due", "money"),
            )
            val dateKey = if (f.dateBasis == "updated") "updatedAt" else "createdAt"
            val lines = defaultersOf(businessId).filter {
                listMatches(f.statuses, it.str("status")) && inRange(instantOf(it.str(dateKey) ?: it.str("createdAt"))) && amountMatches(it.num("totalAmountDue"))
            }.map { d ->
                val date = d.str(dateKey) ?: d.str("createdAt").orEmpty()
                val cells = mapOf(
                    "date" to date, "party" to d.str("name").orEmpty(), "phone" to d.str("phone").orEmpty(), "status" to d.str("status").orEmpty(),
                    "defaulted" to money(d.num("defaultedAmount")), "amount" to money(d.num("totalAmountDue")),
                )
                ReportLine("defaulter-${d.str("_id")}", cells, sortValues(cells, instantOf(date)), source("defaulter", d.str("_id").orEmpty()))
            }
            columns to Built(lines, mapOf("amount" to round2(lines.sumOf { it.cells.getValue("amount").toDouble() })), warnings)
        }
        else -> {
            // "all": every bill and every entry a bill did not make (notes and payments).
            val columns = listOf(
                ReportColumnDef("date", "Date", "date"), ReportColumnDef("reference", "Reference"), ReportColumnDef("party", "Party"),
                ReportColumnDef("type", "Type"), ReportColumnDef("mode", "Mode"), ReportColumnDef("status", "Status"), ReportColumnDef("amount", "Amount", "money"),
            )
            val billLines = bills.filter { (bill, party) -> billMatches(bill, party, SALE_TYPES + PURCHASE_TYPES) }.map { (bill, party) -> billLine(bill, party) }
            val entryLines = entries.filter { (e, c) ->
                e.bill == null && e.type != "opening_balance" && listMatches(f.types, e.type) && listMatches(f.modes, e.paymentMode ?: "cash") &&
                    f.statuses.isEmpty() && f.gstRates.isEmpty() && f.registration.let { it == "all" || (it == "registered") == !c.gstNo.isNullOrBlank() } &&
                    inRange(instantOf(e.createdAt)) && partyMatches(entryParty(c)) && amountMatches(e.amount)
            }.map { (e, c) -> entryLine(e, c) }
            val lines = billLines + entryLines
            fun total(types: List<String>) = round2(lines.filter { it.cells["type"] in types && it.cells["status"] != "cancelled" }.sumOf { it.cells.getValue("amount").toDouble() })
            columns to Built(lines, mapOf(
                "sales" to round2(total(listOf("sale")) - total(listOf("sale_return"))),
                "purchases" to round2(total(listOf("purchase")) - total(listOf("purchase_return"))),
                "received" to total(listOf("you_got")),
                "paid" to total(listOf("you_gave")),
            ), warnings)
        }
    }
}

/** Money columns sort as numbers, dates as instants, the rest as lower-case text. */
private fun sortValues(cells: Map<String, String>, at: Instant?): Map<String, Comparable<*>> =
    cells.mapValues { (key, value) ->
        when {
            key == "date" -> at ?: Instant.EPOCH
            key == "rate" -> value.toDoubleOrNull() ?: 0.0
            value.matches(Regex("-?\\d+\\.\\d{2}")) -> value.toDouble()
            else -> value.lowercase()
        }
    }

// ---- Exports ----------------------------------------------------------------------------------

/** RFC 4180 CSV: a header of column titles, then one line per row with the cells as sent. */
fun reportCsv(columns: List<ReportColumnDef>, lines: List<ReportLine>): ByteArray {
    fun field(value: String) = if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
    val text = buildString {
        append(columns.joinToString(",") { field(it.title) }).append("\r\n")
        lines.forEach { line -> append(columns.joinToString(",") { field(line.cells[it.key].orEmpty()) }).append("\r\n") }
    }
    return text.toByteArray(Charsets.UTF_8)
}

/** A landscape A4 PDF: the report's title, filters and totals, then the rows as a table. */
private fun reportPdf(run: ReportRunRecord, lines: List<ReportLine>): ByteArray {
    val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    // The standard fonts cover Latin-1 only; anything else prints as "?".
    fun safe(text: String) = text.map { if (it.code in 32..255) it else '?' }.joinToString("")
    val out = ByteArrayOutputStream()
    PDDocument().use { doc ->
        val box = PDRectangle(PDRectangle.A4.height, PDRectangle.A4.width)
        val margin = 36f
        val width = (box.width - 2 * margin) / run.columns.size.coerceAtLeast(1)
        var stream: PDPageContentStream? = null
        var y = 0f
        fun text(value: String, x: Float, font: PDType1Font, size: Float, maxWidth: Float) {
            var shown = safe(value)
            while (shown.isNotEmpty() && font.getStringWidth(shown) / 1000 * size > maxWidth) shown = shown.dropLast(1)
            stream!!.beginText(); stream!!.setFont(font, size); stream!!.newLineAtOffset(x, y); stream!!.showText(shown); stream!!.endText()
        }
        fun header() {
            run.columns.forEachIndexed { i, c -> text(c.title, margin + i * width, bold, 8f, width - 4) }
            y -= 14f
        }
        fun newPage() {
            stream?.close()
            val page = PDPage(box)
            doc.addPage(page)
            stream = PDPageContentStream(doc, page)
            y = box.height - margin
        }
        newPage()
        text("${REPORT_KINDS[run.body.kind]} · ${run.body.start ?: "All time"} to ${run.body.end ?: "today"}", margin, bold, 14f, box.width - 2 * margin)
        y -= 18f
        run.summary.forEach { (key, value) ->
            text("${key.replaceFirstChar { it.uppercase() }}: Rs. ${money(value)}", margin, regular, 9f, box.width - 2 * margin); y -= 12f
        }
        run.warnings.forEach { text(it, margin, regular, 9f, box.width - 2 * margin); y -= 12f }
        y -= 8f
        header()
        lines.forEach { line ->
            if (y < margin) { newPage(); header() }
            run.columns.forEachIndexed { i, c -> text(line.cells[c.key].orEmpty(), margin + i * width, regular, 8f, width - 4) }
            y -= 12f
        }
        if (lines.isEmpty()) text("No rows match these filters.", margin, regular, 9f, box.width - 2 * margin)
        stream?.close()
        doc.save(out)
    }
    return out.toByteArray()
}
