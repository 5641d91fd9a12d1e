// Stand-in for the app's API server: /api/v1/business/customers/{id}/ledger, a customer's ledger
// (kept in LedgerStore.kt) per business (X-Business-Id).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Entry types a person records by hand; the others come from bills. */
private val MANUAL_TYPES = setOf("you_gave", "you_got", "credit_note", "debit_note")

/** Photos one entry may carry. */
private const val MAX_LEDGER_PHOTOS = 2

fun Route.ledgerRoutes(store: Store) = route("/business/customers/{id}/ledger") {
    // The customer, its balance and its entries newest first, each with the balance after it.
    get {
        val ctx = call.businessCaller(store)
        ctx.requireLedgerView()
        val ledger = store.tx {
            val customer = findCustomer(ctx.business.id, call.parameters["id"])
            buildJsonObject {
                put("customer", customerJson(customer))
                put("balance", customerBalance(ctx.business.id, customer.id))
                put("entries", kotlinx.serialization.json.JsonArray(ledgerEntriesJson(ctx.business.id, customer.id).asReversed()))
                put("asOf", now())
                put("statementVersion", 1)
            }
        }
        call.ok(ledger)
    }

    // JSON {type, amount, note?, date?}, or multipart with the same fields and up to two "photos".
    post {
        val ctx = call.businessCaller(store)
        ctx.require("entries.create")
        val multipart = call.request.headers[HttpHeaders.ContentType]?.startsWith("multipart/", ignoreCase = true) == true
        val fields: Map<String, String?>
        val photos: List<Upload>
        if (multipart) {
            val form = call.form()
            fields = form.fields
            photos = form.fileLists["photos"].orEmpty().filter { it.bytes.isNotEmpty() }
        } else {
            val body = call.receive<JsonObject>()
            fields = body.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull }
            photos = emptyList()
        }
        val type = fields["type"].required("type")
        if (type !in MANUAL_TYPES) throw ApiError.badRequest("type must be one of ${MANUAL_TYPES.joinToString()}")
        val amount = fields["amount"]?.trim()?.toDoubleOrNull() ?: throw ApiError.badRequest("amount must be a number")
        if (photos.size > MAX_LEDGER_PHOTOS) throw ApiError.badRequest("At most $MAX_LEDGER_PHOTOS photos per entry")
        val entry = store.tx {
            postLedgerEntry(
                ctx.business.id, call.parameters["id"].orEmpty(), type, amount, fields["note"], fields["date"],
                photos = photos.map { it.copy(contentType = it.contentType ?: imageType(it.fileName)) },
                addedBy = ctx.account.name,
            )
        }
        call.ok(entry, message = "Entry added", status = HttpStatusCode.Created)
    }

    // JSON {amount, note, date, expectedVersion}; only hand-made entries change here.
    patch("/{entryId}") {
        val ctx = call.businessCaller(store)
        ctx.require("entries.edit")
        val body = call.receive<JsonObject>()
        val amount = (body["amount"] as? JsonPrimitive)?.doubleOrNull ?: throw ApiError.badRequest("amount must be a number")
        if (!amount.isFinite() || amount <= 0.0) throw ApiError.badRequest("amount must be greater than 0")
        val entry = store.tx {
            val entry = changeableEntry(ctx, call.parameters["id"].orEmpty(), call.parameters["entryId"], body)
            entry.amount = amount
            if ("note" in body) entry.note = (body["note"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
            (body["date"] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)?.let { date ->
                // Same day as before keeps the time, so the order within the day stays.
                if (ledgerDay(entry.createdAt) != date.take(10)) entry.createdAt = ledgerDate(date)
            }
            entry.version++
            entry.updatedAt = now()
            entry.updatedBy = ctx.account.name
            ledgerEntryJson(ctx.business.id, entry)
        }
        call.ok(entry, message = "Entry updated")
    }

    // JSON {expectedVersion}; answers the removed entry.
    delete("/{entryId}") {
        val ctx = call.businessCaller(store)
        ctx.require("entries.delete")
        val body = call.receive<JsonObject>()
        val entry = store.tx {
            val entry = changeableEntry(ctx, call.parameters["id"].orEmpty(), call.parameters["entryId"], body)
            val json = ledgerEntryJson(ctx.business.id, entry)
            removeLedgerEntry(ctx.business.id, entry)
            json
        }
        call.ok(entry, message = "Entry deleted")
    }

    get("/{entryId}/photos/{photoId}") {
        val ctx = call.businessCaller(store)
        ctx.requireLedgerView()
        val (photo, upload) = store.tx {
            val entry = findLedgerEntry(ctx.business.id, call.parameters["id"].orEmpty(), call.parameters["entryId"])
            val photo = entry.photos.firstOrNull { it.id == call.parameters["photoId"] } ?: throw ApiError.notFound("Photo not found.")
            photo to (uploads[photo.uploadKey] ?: throw ApiError.notFound("Photo not found."))
        }
        call.respondBytes(upload.bytes, ContentType.parse(photo.mimeType))
    }
}

/** The entry named in the path, when it is a hand-made one at [body]'s expectedVersion (409 otherwise). */
private fun Store.changeableEntry(ctx: BusinessCaller, customerId: String, entryId: String?, body: JsonObject): LedgerEntry {
    val expected = (body["expectedVersion"] as? JsonPrimitive)?.intOrNull ?: throw ApiError.badRequest("expectedVersion is required")
    val entry = findLedgerEntry(ctx.business.id, customerId, entryId)
    if (entry.bill != null || entry.type !in MANUAL_TYPES) {
        throw ApiError.badRequest("Entries made by a bill are changed through the bill.", "BILL_ENTRY")
    }
    if (entry.status == "cancelled") throw ApiError.badRequest("Cancelled entries cannot be changed.", "ENTRY_CANCELLED")
    if (expected != entry.version) {
        throw ApiError(
            HttpStatusCode.Conflict,
            "This entry was changed elsewhere. Reload it and try again.",
            "VERSION_CONFLICT",
        )
    }
    return entry
}

/** The calendar day (yyyy-MM-dd, India) an entry's instant falls on. */
private fun ledgerDay(instant: String): String = java.time.Instant.parse(instant).atZone(LEDGER_ZONE).toLocalDate().toString()

/** The app sends photo parts without a content type; the file name's extension tells it. */
private fun imageType(fileName: String?): String = when (fileName?.substringAfterLast('.', "")?.lowercase()) {
    "png" -> "image/png"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    else -> "image/jpeg"
}

/** The ledger is open to whoever may see entries or reports (the app's canViewLedger). */
private fun BusinessCaller.requireLedgerView() {
    if ("reports.view" !in access.permissions) require("entries.view")
}
