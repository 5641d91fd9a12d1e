// Stand-in for the app's API server: the customers' ledger, kept per business and customer. The
// ledger routes (LedgerRoutes.kt), bills, day book and reports post and read entries through the
// functions here; every caller runs them inside Store.tx.
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A photo attached to a ledger entry; its bytes are in Store.uploads under [uploadKey]. */
data class LedgerPhoto(val id: String, val mimeType: String, val uploadKey: String)

/**
 * One ledger entry. [bill] is `{_id, billNumber, billType}` for entries a bill made; [version] is
 * sent as `__v` and raised on every change.
 */
data class LedgerEntry(
    val id: String,
    val customerId: String,
    val type: String,
    var amount: Double,
    var note: String?,
    var createdAt: String,
    var version: Int = 0,
    val photos: MutableList<LedgerPhoto> = mutableListOf(),
    val bill: JsonObject? = null,
    var paymentMode: String? = null,
    var status: String? = null,
    val addedBy: String? = null,
    var updatedBy: String? = null,
    var updatedAt: String? = null,
)

/** The Indian calendar the app dates statements in. */
val LEDGER_ZONE: ZoneId = ZoneId.of("Asia/Kolkata")

/**
 * How an entry of [type] moves the balance per unit of amount; a positive balance is owed by the
 * customer ("receivable"), a negative one is owed to the customer.
 */
fun ledgerSign(type: String): Int = when (type) {
    "you_gave", "sale_credit", "debit_note", "purchase_return", "bill_payment", "opening_balance" -> 1
    "you_got", "purchase_credit", "credit_note", "sale_return", "bill_receipt" -> -1
    else -> throw ApiError.badRequest("Unknown entry type: $type")
}

/** Money that came in (cashIn) or went out (cashOut) with an entry of [type]. */
private fun cashIn(type: String, amount: Double) = if (type == "you_got" || type == "bill_receipt") amount else 0.0
private fun cashOut(type: String, amount: Double) = if (type == "you_gave" || type == "bill_payment") amount else 0.0

fun LedgerEntry.delta(): Double = if (status == "cancelled") 0.0 else ledgerSign(type) * amount

/** `yyyy-MM-dd` (or a full instant) to the instant an entry is dated: now for today, noon of that day otherwise. */
fun ledgerDate(date: String?): String {
    val value = date?.trim().orEmpty()
    if (value.isEmpty()) return Instant.now().toString()
    runCatching { return Instant.parse(value).toString() }
    val day = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
        ?: throw ApiError.badRequest("date must be yyyy-MM-dd")
    if (day == LocalDate.now(LEDGER_ZONE)) return Instant.now().toString()
    return day.atTime(12, 0).atZone(LEDGER_ZONE).toInstant().toString()
}

fun Store.ledgerOf(businessId: String, customerId: String): MutableList<LedgerEntry> =
    ledgers.getOrPut("$businessId:$customerId") { mutableListOf() }

/**
 * The customer's opening balance as the first entry (not stored: it follows the customer record),
 * dated when the customer was added, or with the earliest entry when one is dated before that.
 */
private fun openingEntry(customer: Customer, entries: List<LedgerEntry>): LedgerEntry? =
    customer.openingBalance.takeIf { it != 0.0 }?.let {
        val date = (entries.map { e -> e.createdAt } + customer.createdAt).minBy { d -> Instant.parse(d) }
        LedgerEntry("opening-${customer.id}", customer.id, "opening_balance", it, "Opening balance", date)
    }

/** The customer's entries, oldest first, the opening balance first of all. */
fun Store.ledgerEntries(businessId: String, customerId: String): List<LedgerEntry> {
    val customer = findCustomer(businessId, customerId)
    val entries = ledgerOf(businessId, customerId).sortedBy { Instant.parse(it.createdAt) }
    return listOfNotNull(openingEntry(customer, entries)) + entries
}

/** The customer's entries as CustomerLedgerEntryModel reads them, oldest first, with running balances. */
fun Store.ledgerEntriesJson(businessId: String, customerId: String): List<JsonObject> {
    var running = 0.0
    return ledgerEntries(businessId, customerId).map { entry ->
        running = Math.round((running + entry.delta()) * 100) / 100.0
        ledgerEntryJson(entry, running)
    }
}

/** What the customer owes (positive) or is owed (negative), opening balance included. */
fun Store.customerBalance(businessId: String, customerId: String): Double =
    Math.round(ledgerEntries(businessId, customerId).sumOf { it.delta() } * 100) / 100.0

/** One entry with its running balance (the balance after it), as the app reads it. */
fun Store.ledgerEntryJson(businessId: String, entry: LedgerEntry): JsonObject =
    ledgerEntriesJson(businessId, entry.customerId).first { it["_id"].toString().trim('"') == entry.id }

fun ledgerEntryJson(entry: LedgerEntry, runningBalance: Double?): JsonObject = buildJsonObject {
    put("_id", entry.id)
    put("__v", entry.version)
    put("customerId", entry.customerId)
    put("type", entry.type)
    put("amount", entry.amount)
    put("balanceDelta", entry.delta())
    put("note", entry.note)
    entry.bill?.let { put("bill", it) }
    put("createdAt", entry.createdAt)
    put("cashIn", if (entry.status == "cancelled") 0.0 else cashIn(entry.type, entry.amount))
    put("cashOut", if (entry.status == "cancelled") 0.0 else cashOut(entry.type, entry.amount))
    runningBalance?.let { put("runningBalance", it) }
    entry.paymentMode?.let { put("paymentMode", it) }
    entry.status?.let { put("status", it) }
    entry.addedBy?.let { name -> put("addedBy", buildJsonObject { put("name", name) }) }
    entry.updatedAt?.let { put("updatedAt", it) }
    entry.updatedBy?.let { name -> put("updatedBy", buildJsonObject { put("name", name) }) }
    putJsonArray("photos") {
        entry.photos.forEach { photo -> add(buildJsonObject { put("id", photo.id); put("mimeType", photo.mimeType) }) }
    }
}

/**
 * Adds an entry to the customer's ledger and returns it as the app reads it (with its running
 * balance). [bill] is `{_id, billNumber, billType}` when a bill makes the entry; [date] is
 * `yyyy-MM-dd` or an instant (none: now); [addedBy] is the name of who recorded it. Fails with 404
 * when the customer is not in the business, 400 for an unknown type or an amount not above 0.
 */
fun Store.postLedgerEntry(
    businessId: String,
    customerId: String,
    type: String,
    amount: Double,
    note: String?,
    date: String?,
    bill: JsonObject? = null,
    paymentMode: String? = null,
    photos: List<Upload> = emptyList(),
    addedBy: String? = null,
): JsonObject {
    findCustomer(businessId, customerId)
    ledgerSign(type)
    if (!amount.isFinite() || amount <= 0.0) throw ApiError.badRequest("amount must be greater than 0")
    val id = Store.newId()
    val entry = LedgerEntry(id, customerId, type, amount, note?.trim()?.takeIf(String::isNotEmpty), ledgerDate(date), bill = bill, paymentMode = paymentMode, addedBy = addedBy)
    photos.forEach { upload ->
        val photoId = Store.newId()
        val path = saveUpload("ledger/$id-$photoId", upload).removePrefix("uploads/")
        entry.photos += LedgerPhoto(photoId, upload.contentType ?: "image/jpeg", path)
    }
    ledgerOf(businessId, customerId).add(entry)
    return ledgerEntryJson(businessId, entry)
}

fun Store.findLedgerEntry(businessId: String, customerId: String, entryId: String?): LedgerEntry =
    ledgerOf(businessId, customerId).firstOrNull { it.id == entryId } ?: throw ApiError.notFound("Ledger entry not found.")

/** Every entry a bill made, in any customer's ledger of the business (for bill edits and cancels). */
fun Store.billLedgerEntries(businessId: String, billId: String): List<LedgerEntry> =
    ledgers.filterKeys { it.startsWith("$businessId:") }.values.flatten()
        .filter { it.bill?.get("_id")?.toString()?.trim('"') == billId }

/** Drops an entry and its photos. */
fun Store.removeLedgerEntry(businessId: String, entry: LedgerEntry) {
    ledgerOf(businessId, entry.customerId).remove(entry)
    entry.photos.forEach { uploads.remove(it.uploadKey) }
}

/** Every entry of the business (all customers), newest first, each with its running balance and customerId. */
fun Store.businessLedgerJson(businessId: String): List<JsonObject> =
    customersOf(businessId).flatMap { ledgerEntriesJson(businessId, it.id) }
        .sortedByDescending { Instant.parse(it["createdAt"].toString().trim('"')) }
