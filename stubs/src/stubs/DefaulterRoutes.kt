// Stand-in for the app's API server: adding and reading defaulters (/api/v1/defaulters, kept per
// business in Store.defaulters), searching every shop's defaulters (/api/v1/search), the settlement
// fee order (/api/v1/payments/settlement) and the hosted checkout page (/checkout.html). No payment
// provider stands behind this server: orders are created, the page can only be cancelled, and
// verification is always refused.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.toByteArray
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

const val MAX_DEFAULTER_ATTACHMENTS = 5

@Serializable
private data class StatusBody(val status: String)

@Serializable
private data class SettlementOrderBody(val defaulterId: String)

/** A settlement fee order; nothing can pay it here, so it stays "created". */
data class SettlementOrder(val id: String, val defaulterId: String, val amount: Int)

fun Route.defaulterRoutes(store: Store) {
    // Multipart with the AddDefaulterFormData keys; "attachments" may repeat. Owners of a verified
    // shop only. Listed with Settings.newDefaulterStatus (no reviewer here).
    post("/defaulters") {
        val ctx = call.businessCaller(store)
        if (ctx.access.role != "owner") throw ApiError.forbidden("Only the business owner can add defaulters.", "PERMISSION_DENIED")
        if (!ctx.business.shopStatus.equals("approved", ignoreCase = true)) {
            throw ApiError.forbidden("Your shop verification is pending. Please wait for approval before adding new defaulters.", "SHOP_NOT_VERIFIED")
        }
        val (fields, files) = call.defaulterForm()
        fun text(key: String) = fields[key]?.trim()?.takeIf(String::isNotEmpty)
        val name = text("name").required("name")
        if (name.length < 2) throw ApiError.badRequest("Name must be at least 2 characters")
        val phone = text("phone").required("phone")
        if (!phone.matches(Regex("^[6-9]\\d{9}$"))) throw ApiError.badRequest("Enter valid 10-digit phone number")
        val aadhar = text("aadharNumber")
        if (aadhar != null && !aadhar.matches(Regex("^\\d{12}$"))) throw ApiError.badRequest("Aadhar must be 12 digits")
        val pan = text("panNumber")?.uppercase()
        if (pan != null && !pan.matches(Regex("^[A-Z]{5}[0-9]{4}[A-Z]$"))) throw ApiError.badRequest("Invalid PAN number format (e.g. ABCDE1234F)")
        fun amount(key: String) = text(key).required(key).toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
            ?: throw ApiError.badRequest("$key must be a number above 0")
        val defaultedAmount = amount("defaultedAmount")
        val totalAmountDue = amount("totalAmountDue")
        val attachments = files.filter { it.first == "attachments" && it.second.bytes.isNotEmpty() }.map { it.second }
        if (attachments.size > MAX_DEFAULTER_ATTACHMENTS) throw ApiError.badRequest("At most $MAX_DEFAULTER_ATTACHMENTS attachments are allowed")
        val photo = files.lastOrNull { it.first == "profileImage" && it.second.bytes.isNotEmpty() }?.second

        val defaulter = store.tx {
            val id = Store.newId()
            val at = now()
            val owner = accounts.getValue(ctx.business.ownerId)
            val record = buildJsonObject {
                put("_id", id)
                put("addedBy", ctx.business.id)
                put("name", name)
                put("address", text("address"))
                put("phone", phone)
                put("aadharNumber", aadhar)
                put("panNumber", pan)
                put("note", text("note"))
                put("profileImage", photo?.let { saveUpload("defaulters/$id-photo", it) })
                put("defaultedAmount", defaultedAmount)
                put("totalAmountDue", totalAmountDue)
                put("attachments", JsonArray(attachments.mapIndexed { i, file -> JsonPrimitive(saveUpload("defaulters/$id-$i", file)) }))
                put("status", settings.newDefaulterStatus)
                putJsonObject("publisherInfo") {
                    put("shopName", ctx.business.shop.name)
                    put("name", owner.name)
                    put("phone", owner.phone)
                    put("shopAddress", ctx.business.shop.address)
                }
                put("createdAt", at)
                put("updatedAt", at)
            }
            defaultersOf(ctx.business.id).add(record)
            record
        }
        call.ok(defaulter, message = "Defaulter added", status = HttpStatusCode.Created)
    }

    get("/defaulters/{id}") {
        val ctx = call.businessCaller(store)
        val defaulter = store.tx { visibleDefaulter(ctx.business.id, call.parameters["id"]).second }
        call.ok(defaulter)
    }

    // The listing shop's owner may close its record; approval belongs to a reviewer, and settling
    // goes through the paid settlement.
    patch("/defaulters/{id}/status") {
        val ctx = call.businessCaller(store)
        val status = call.receive<StatusBody>().status.trim()
        val updated = store.tx {
            val (businessId, record) = visibleDefaulter(ctx.business.id, call.parameters["id"])
            if (businessId != ctx.business.id || ctx.access.role != "owner") {
                throw ApiError.forbidden("Only the shop that listed this defaulter can change it.", "PERMISSION_DENIED")
            }
            when (status) {
                "closed" -> if (record.text("status") !in listOf("pending", "approved")) throw ApiError.badRequest("This defaulter is already ${record.text("status")}.")
                "approved" -> throw ApiError.forbidden("Only a reviewer can approve defaulters.", "PERMISSION_DENIED")
                else -> throw ApiError.badRequest("Status must be closed.")
            }
            val list = defaultersOf(businessId)
            val changed = JsonObject(record + mapOf("status" to JsonPrimitive(status), "updatedAt" to JsonPrimitive(now())))
            list[list.indexOf(record)] = changed
            changed
        }
        call.ok(updated, message = "Status updated")
    }

    // Every shop's listed defaulters by name or phone (a shop's own pending ones too), newest first.
    get("/search") {
        val ctx = call.businessCaller(store)
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        if (q.isEmpty()) throw ApiError.badRequest("q is required")
        val items = store.tx {
            defaulters.flatMap { (businessId, list) -> list.filter { businessId == ctx.business.id || it.text("status") != "pending" } }
                .filter { d -> d.text("name").orEmpty().contains(q, ignoreCase = true) || d.text("phone").orEmpty().contains(q) }
                .sortedByDescending { it.text("createdAt") }
        }
        val (page, meta) = call.page(items)
        call.ok(page, meta = meta)
    }

    // The settlement fee is 10% of the defaulted amount, in paise; only active records settle.
    post("/payments/settlement/create-order") {
        val ctx = call.businessCaller(store)
        val defaulterId = call.receive<SettlementOrderBody>().defaulterId
        val order = store.tx {
            val (_, record) = visibleDefaulter(ctx.business.id, defaulterId)
            if (record.text("status") != "approved") throw ApiError.badRequest("Only active defaulters can be settled.", "NOT_SETTLEABLE")
            val fee = ((record["defaultedAmount"] as? JsonPrimitive)?.doubleOrNull ?: 0.0) * 0.10
            SettlementOrder("order_" + Store.newId(), defaulterId, (fee * 100).roundToInt()).also { settlementOrders[it.id] = it }
        }
        call.ok(buildJsonObject {
            put("keyId", "rzp_standin")
            put("orderId", order.id)
            put("amount", order.amount)
            put("currency", "INR")
        })
    }

    post("/payments/settlement/verify") {
        call.businessCaller(store)
        throw ApiError.badRequest("Payment could not be verified.", "PAYMENT_NOT_VERIFIED")
    }
}

/** The hosted checkout page the app opens: it shows the order and can only be cancelled. */
fun Route.checkoutPage() {
    get("/checkout.html") {
        val p = call.request.queryParameters
        fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        val amount = (p["amount"]?.toIntOrNull() ?: 0) / 100.0
        val cancel = p["callbackUrl"]?.let { "$it/cancel" }
        val html = """
            <html><body style="font-family: sans-serif; text-align: center; margin-top: 50px;">
            <h2>${esc(p["name"])}</h2><p>${esc(p["description"])}</p>
            <p>Amount: ${esc(p["currency"])} ${"%.2f".format(amount)} (order ${esc(p["orderId"])})</p>
            <p>This stand-in takes no payments.</p>
            ${if (cancel != null) "<a href=\"${esc(cancel)}\">Cancel payment</a>" else ""}
            </body></html>
        """.trimIndent()
        call.respondText(html, ContentType.Text.Html)
    }
}

/** Text fields by name, and every file part in order (names may repeat). */
private suspend fun ApplicationCall.defaulterForm(): Pair<Map<String, String>, List<Pair<String, Upload>>> {
    if (request.headers[HttpHeaders.ContentType]?.startsWith("multipart/", ignoreCase = true) != true) {
        throw ApiError.badRequest("Expected multipart/form-data")
    }
    val fields = HashMap<String, String>()
    val files = ArrayList<Pair<String, Upload>>()
    receiveMultipart().forEachPart { part ->
        val name = part.name
        if (name != null) when (part) {
            is PartData.FormItem -> fields[name] = part.value
            is PartData.FileItem -> files += name to Upload(part.originalFileName, part.contentType?.toString(), part.provider().toByteArray())
            else -> {}
        }
        part.release()
    }
    return fields to files
}

/** The record and the business that listed it, if the caller's business may see it. */
private fun Store.visibleDefaulter(callerBusinessId: String, id: String?): Pair<String, JsonObject> =
    defaulters.firstNotNullOfOrNull { (businessId, list) ->
        list.firstOrNull { it.text("_id") == id }?.let { businessId to it }
    }?.takeIf { (businessId, record) -> businessId == callerBusinessId || record.text("status") != "pending" }
        ?: throw ApiError.notFound("Defaulter not found.")

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
