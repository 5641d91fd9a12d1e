// Stand-in for the app's API server: /api/v1/business/bills (create, read, edit, delete, payment)
// and /api/v1/business/upload, kept per business (X-Business-Id). The paged list is served by
// HomeRoutes.kt. A bill moves stock (ProductRoutes.kt) and posts its amount and payment to the
// customer's ledger (LedgerStore.kt) by its type; edits and deletes undo that first. Each bill
// carries a version (`__v`); an edit, delete or payment change with another expectedVersion
// answers 409.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlin.math.roundToLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The app's BillItemRequest. */
@Serializable
private class BillItemBody(
    val product: String? = null,
    val quantity: Int = 0,
    val unitPrice: Double? = null,
    val companyName: String? = null,
    val batchNumber: String? = null,
    val expiryDate: String? = null,
)

/** The app's BillRequest; edits add expectedVersion. */
@Serializable
private class BillBody(
    val customerId: String? = null,
    val billType: String = "sale",
    val paymentMode: String = "cash",
    val paidAmount: Double? = null,
    val items: List<BillItemBody> = emptyList(),
    val customerImage: String? = null,
    val date: String? = null,
    val billNumber: String? = null,
    val notes: String? = null,
    val expectedVersion: Int? = null,
)

@Serializable
private class PaymentBody(val amount: Double? = null, val paymentMode: String = "cash", val expectedVersion: Int? = null)

@Serializable
private class VersionBody(val expectedVersion: Int? = null)

/** One line as the app's BillLineModel reads it. */
@Serializable
data class BillLine(
    val product: String? = null,
    val unitCost: Double = 0.0,
    val name: String,
    val hsnCode: String? = null,
    val companyName: String? = null,
    val batchNumber: String? = null,
    val expiryDate: String? = null,
    val packing: String? = null,
    val quantity: Int,
    val unit: String = "pcs",
    val unitMrp: Double = 0.0,
    val gstPercent: Double = 0.0,
    val gstMode: String = "included",
    val taxableAmount: Double = 0.0,
    val gstAmount: Double = 0.0,
    val lineTotal: Double,
)

@Serializable
data class BillSeller(
    val shopLogoUrl: String? = null,
    val shopName: String? = null,
    val shopAddress: String? = null,
    val shopGstNumber: String? = null,
    val ownerName: String? = null,
    val ownerPhone: String? = null,
)

/** A bill as the app's BillModel reads it; Store.bills keeps it as JSON. */
@Serializable
data class BillRecord(
    @SerialName("__v") val version: Int = 0,
    val customerId: String? = null,
    val customerState: String? = null,
    val notes: String? = null,
    val status: String = "paid",
    @SerialName("_id") val id: String,
    val billNumber: String,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val customerGstNo: String? = null,
    val seller: BillSeller? = null,
    val items: List<BillLine> = emptyList(),
    val subtotal: Double = 0.0,
    val gstTotal: Double = 0.0,
    val total: Double = 0.0,
    val paymentMode: String = "cash",
    val billType: String = "sale",
    val paidAmount: Double = 0.0,
    val creditAmount: Double = 0.0,
    val customerImage: String? = null,
    val createdAt: String? = null,
)

private val BILL_TYPES = mapOf("sale" to "INV", "purchase" to "PUR", "sale_return" to "SR", "purchase_return" to "PR")
private val PAYMENT_MODES = setOf("cash", "credit", "mixed")

/** The ledger entry a bill's amount makes, by bill type. */
private fun amountEntryType(billType: String) = when (billType) {
    "sale" -> "sale_credit"
    "purchase" -> "purchase_credit"
    else -> billType
}

/** Money received on sales and purchase returns; paid out on purchases and sale returns. */
private fun paymentEntryType(billType: String) =
    if (billType == "sale" || billType == "purchase_return") "bill_receipt" else "bill_payment"

/** How a bill of [billType] moves stock per unit: out for sales and purchase returns. */
private fun stockSign(billType: String) = if (billType == "sale" || billType == "purchase_return") -1 else 1

private fun money(value: Double): Double = (value * 100).roundToLong() / 100.0

fun Route.billRoutes(store: Store) = route("/business") {
    // A file sent as part "file" (a bill's customer photo); answers its address on this server.
    post("/upload") {
        val ctx = call.businessCaller(store)
        ctx.require("bills.create")
        val file = call.form().files["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw ApiError.badRequest("file is required")
        val path = store.tx { saveUpload("bills/${ctx.business.id}-${Store.newId()}", file) }
        call.ok(buildJsonObject { put("url", "${call.baseUrl()}/$path") }, message = "Uploaded", status = HttpStatusCode.Created)
    }

    route("/bills") {
        post {
            val ctx = call.businessCaller(store)
            ctx.require("bills.create")
            val body = call.receive<BillBody>()
            val bill = store.tx {
                val id = Store.newId()
                val bill = buildBill(ctx, call.baseUrl(), body, id, body.billNumber.blankToNull() ?: nextBillNumber(ctx.business.id, body.billType), ledgerDate(body.date), 0, emptyList())
                apply(ctx.business.id, bill)
                billsOf(ctx.business.id).add(bill.json())
                bill.json()
            }
            call.ok(bill, message = "Bill created", status = HttpStatusCode.Created)
        }

        get("/{id}") {
            val ctx = call.businessCaller(store)
            ctx.require("bills.view")
            call.ok(store.tx { findBill(ctx.business.id, call.parameters["id"]).json() })
        }

        // Every field is sent again; the bill keeps its id, number and (without a new date) its date.
        patch("/{id}") {
            val ctx = call.businessCaller(store)
            ctx.require("bills.edit")
            val body = call.receive<BillBody>()
            val bill = store.tx {
                val old = findBill(ctx.business.id, call.parameters["id"])
                checkVersion(old, body.expectedVersion)
                if (old.status == "cancelled") throw ApiError.badRequest("This bill has been deleted and cannot be edited.", "BILL_CANCELLED")
                if (body.billType != old.billType) throw ApiError.badRequest("The bill type cannot be changed.")
                undo(ctx.business.id, old)
                val bill = try {
                    buildBill(ctx, call.baseUrl(), body, old.id, body.billNumber.blankToNull() ?: old.billNumber,
                        body.date.blankToNull()?.let(::ledgerDate) ?: old.createdAt!!, old.version + 1, old.items)
                } catch (e: ApiError) {
                    apply(ctx.business.id, old)
                    throw e
                }
                apply(ctx.business.id, bill)
                replace(ctx.business.id, bill)
                bill.json()
            }
            call.ok(bill, message = "Bill updated")
        }

        // The bill stays as "cancelled"; its stock comes back and its ledger entries stop counting.
        delete("/{id}") {
            val ctx = call.businessCaller(store)
            ctx.require("bills.delete")
            val body = call.receive<VersionBody>()
            val bill = store.tx {
                val old = findBill(ctx.business.id, call.parameters["id"])
                checkVersion(old, body.expectedVersion)
                if (old.status == "cancelled") throw ApiError.badRequest("This bill has already been deleted.", "BILL_CANCELLED")
                moveStock(ctx.business.id, old, -1)
                billLedgerEntries(ctx.business.id, old.id).forEach { it.status = "cancelled"; it.version++ }
                val bill = old.copy(status = "cancelled", version = old.version + 1)
                replace(ctx.business.id, bill)
                bill.json()
            }
            call.ok(bill, message = "Bill deleted")
        }

        get("/{id}/payment") {
            val ctx = call.businessCaller(store)
            ctx.require("bills.view")
            call.ok(store.tx { findBill(ctx.business.id, call.parameters["id"]).paymentJson() })
        }

        patch("/{id}/payment") {
            val ctx = call.businessCaller(store)
            ctx.require("bills.edit")
            val body = call.receive<PaymentBody>()
            val payment = store.tx {
                val old = findBill(ctx.business.id, call.parameters["id"])
                checkVersion(old, body.expectedVersion)
                if (old.status == "cancelled") throw ApiError.badRequest("This bill has been deleted.", "BILL_CANCELLED")
                if (body.paymentMode !in PAYMENT_MODES) throw ApiError.badRequest("paymentMode must be cash, credit or mixed")
                val amount = body.amount ?: throw ApiError.badRequest("amount is required")
                setPayment(ctx.business.id, old, amount, body.paymentMode).paymentJson()
            }
            call.ok(payment, message = "Payment updated")
        }

        delete("/{id}/payment") {
            val ctx = call.businessCaller(store)
            ctx.require("bills.edit")
            val body = call.receive<VersionBody>()
            val payment = store.tx {
                val old = findBill(ctx.business.id, call.parameters["id"])
                checkVersion(old, body.expectedVersion)
                if (old.status == "cancelled") throw ApiError.badRequest("This bill has been deleted.", "BILL_CANCELLED")
                setPayment(ctx.business.id, old, 0.0, "credit").paymentJson()
            }
            call.ok(payment, message = "Payment removed")
        }
    }
}

private fun BillRecord.json(): JsonObject = stubJson.encodeToJsonElement(BillRecord.serializer(), this) as JsonObject

private fun BillRecord.paymentJson(): JsonObject = buildJsonObject {
    put("paidAmount", paidAmount)
    put("paymentMode", paymentMode)
    put("total", total)
    put("status", status)
    put("version", version)
}

private fun Store.findBill(businessId: String, id: String?): BillRecord =
    billsOf(businessId).firstOrNull { it["_id"]?.toString()?.trim('"') == id }
        ?.let { stubJson.decodeFromJsonElement(BillRecord.serializer(), it) }
        ?: throw ApiError.notFound("Bill not found.")

private fun Store.replace(businessId: String, bill: BillRecord) {
    val list = billsOf(businessId)
    val index = list.indexOfFirst { it["_id"]?.toString()?.trim('"') == bill.id }
    list[index] = bill.json()
}

/** A stale expectedVersion answers 409 with the bill as it is now. */
private fun checkVersion(bill: BillRecord, expected: Int?) {
    if (expected == null) throw ApiError.badRequest("expectedVersion is required")
    if (expected != bill.version) {
        throw ApiError(HttpStatusCode.Conflict, "This bill changed elsewhere. Reload the latest bill before saving again.", "BILL_CONFLICT", bill.json())
    }
}

/** The next number of [billType] in the business: INV-0001, PUR-0001, SR-0001, PR-0001 ... */
private fun Store.nextBillNumber(businessId: String, billType: String): String {
    val prefix = BILL_TYPES[billType] ?: throw ApiError.badRequest("billType must be sale, purchase, sale_return or purchase_return")
    val count = billsOf(businessId).count { (it["billType"]?.toString()?.trim('"') ?: "sale") == billType }
    return "%s-%04d".format(prefix, count + 1)
}

/**
 * The bill [body] describes, its lines priced and taxed from the products: the rate is the given
 * unit price, else the sale price (sales) or cost price (the rest). GST is inside the rate unless
 * the product is priced without it and the business may charge extra GST; a line of [oldLines]
 * keeps the mode it was saved with.
 */
private fun Store.buildBill(ctx: BusinessCaller, baseUrl: String, body: BillBody, id: String, billNumber: String, createdAt: String, version: Int, oldLines: List<BillLine>): BillRecord {
    if (body.billType !in BILL_TYPES) throw ApiError.badRequest("billType must be sale, purchase, sale_return or purchase_return")
    if (body.paymentMode !in PAYMENT_MODES) throw ApiError.badRequest("paymentMode must be cash, credit or mixed")
    val customer = findCustomer(ctx.business.id, body.customerId.required("customerId"))
    if (body.items.isEmpty()) throw ApiError.badRequest("Add at least one item to the bill.")
    if (body.items.map { it.product }.distinct().size != body.items.size) throw ApiError.badRequest("A product can appear only once in a bill.")
    if (billsOf(ctx.business.id).any { it["_id"]?.toString()?.trim('"') != id && it["billNumber"]?.toString()?.trim('"') == billNumber }) {
        throw ApiError.badRequest("Bill number $billNumber is already used.", "DUPLICATE_BILL_NUMBER")
    }
    val lines = body.items.map { item ->
        val product = findProduct(ctx.business.id, item.product.required("product"))
        if (item.quantity < 1) throw ApiError.badRequest("Quantity of ${product.name} must be at least 1.")
        if (stockSign(body.billType) < 0 && item.quantity > product.stock) {
            throw ApiError.badRequest("Only ${product.stock} of ${product.name} in stock.", "INSUFFICIENT_STOCK")
        }
        val rate = item.unitPrice ?: if (body.billType == "sale") product.salePrice.takeIf { it > 0 } ?: product.mrp
        else product.costPrice.takeIf { it > 0 } ?: product.price.takeIf { it > 0 } ?: product.mrp
        if (!rate.isFinite() || rate < 0) throw ApiError.badRequest("Price of ${product.name} cannot be negative.")
        val mode = oldLines.firstOrNull { it.product == product.id }?.gstMode
            ?: if (product.gstMode == "excluded" && ctx.business.canChargeExtraGst) "excluded" else "included"
        val base = item.quantity * rate
        val lineTotal = money(if (mode == "excluded") base * (1 + product.gstPercent / 100) else base)
        val gst = money(lineTotal * product.gstPercent / (100 + product.gstPercent))
        BillLine(
            product = product.id,
            unitCost = product.costPrice,
            name = product.name,
            hsnCode = product.hsnCode,
            companyName = item.companyName.blankToNull() ?: product.companyName,
            batchNumber = item.batchNumber.blankToNull() ?: product.batchNumber,
            expiryDate = item.expiryDate.blankToNull() ?: product.expiryDate,
            quantity = item.quantity,
            unit = product.unit,
            unitMrp = product.mrp,
            gstPercent = product.gstPercent,
            gstMode = mode,
            taxableAmount = money(lineTotal - gst),
            gstAmount = gst,
            lineTotal = lineTotal,
        )
    }
    val total = money(lines.sumOf { it.lineTotal })
    val paid = when (body.paymentMode) {
        "credit" -> 0.0
        "cash" -> body.paidAmount ?: total
        else -> body.paidAmount ?: 0.0
    }
    if (!paid.isFinite() || paid < 0) throw ApiError.badRequest("Paid amount cannot be negative.")
    if (paid > total) throw ApiError.badRequest("Paid amount cannot be more than the bill total.")
    val owner = accounts[ctx.business.ownerId]
    val shop = ctx.business.shop
    return BillRecord(
        version = version,
        customerId = customer.id,
        customerState = customer.state,
        notes = body.notes.blankToNull(),
        status = paymentStatus(paid, total),
        id = id,
        billNumber = billNumber,
        customerName = customer.name,
        customerPhone = customer.mobileNo,
        customerGstNo = customer.gstNo,
        seller = BillSeller(shop.logoUrl?.let { if (it.startsWith("uploads/")) "$baseUrl/$it" else it }, shop.name, shop.address, shop.gstNumber, owner?.name, owner?.phone),
        items = lines,
        subtotal = money(lines.sumOf { it.taxableAmount }),
        gstTotal = money(lines.sumOf { it.gstAmount }),
        total = total,
        paymentMode = body.paymentMode,
        billType = body.billType,
        paidAmount = money(paid),
        creditAmount = money(total - paid),
        customerImage = body.customerImage.blankToNull(),
        createdAt = createdAt,
    )
}

private fun paymentStatus(paid: Double, total: Double) = when {
    paid >= total -> "paid"
    paid <= 0.0 -> "unpaid"
    else -> "partial"
}

private fun BillRecord.ledgerRef() = buildJsonObject {
    put("_id", id)
    put("billNumber", billNumber)
    put("billType", billType)
}

/** Moves stock by the bill's lines ([direction] -1 undoes it); sales count as sold, sale returns take that back. */
private fun Store.moveStock(businessId: String, bill: BillRecord, direction: Int) {
    val list = productsOf(businessId)
    bill.items.forEach { line ->
        val index = list.indexOfFirst { it.id == line.product }
        if (index < 0) return@forEach
        val product = list[index]
        val units = direction * line.quantity
        val sold = when (bill.billType) {
            "sale" -> units
            "sale_return" -> -units
            else -> 0
        }
        list[index] = product.copy(
            stock = product.stock + stockSign(bill.billType) * units,
            soldQuantity = maxOf(0, product.soldQuantity + sold),
            updatedAt = now(),
        )
    }
}

/** Moves the bill's stock and posts its amount and payment to the customer's ledger. */
private fun Store.apply(businessId: String, bill: BillRecord) {
    moveStock(businessId, bill, 1)
    val customerId = bill.customerId ?: return
    postLedgerEntry(businessId, customerId, amountEntryType(bill.billType), bill.total, "Bill ${bill.billNumber}", bill.createdAt, bill.ledgerRef())
    if (bill.paidAmount > 0) {
        postLedgerEntry(businessId, customerId, paymentEntryType(bill.billType), bill.paidAmount, "Payment for bill ${bill.billNumber}", bill.createdAt, bill.ledgerRef(), bill.paymentMode)
    }
}

/** Takes back what [apply] did. */
private fun Store.undo(businessId: String, bill: BillRecord) {
    moveStock(businessId, bill, -1)
    billLedgerEntries(businessId, bill.id).forEach { removeLedgerEntry(businessId, it) }
}

/** Sets what was paid on [bill]: its ledger payment entry follows (made, changed or dropped). */
private fun Store.setPayment(businessId: String, bill: BillRecord, amount: Double, paymentMode: String): BillRecord {
    if (!amount.isFinite() || amount < 0) throw ApiError.badRequest("Paid amount cannot be negative.")
    if (amount > bill.total) throw ApiError.badRequest("Paid amount cannot be more than the bill total.")
    val type = paymentEntryType(bill.billType)
    val entry = billLedgerEntries(businessId, bill.id).firstOrNull { it.type == type }
    when {
        amount <= 0.0 -> entry?.let { removeLedgerEntry(businessId, it) }
        entry != null -> { entry.amount = money(amount); entry.paymentMode = paymentMode; entry.version++ }
        bill.customerId != null -> postLedgerEntry(businessId, bill.customerId, type, amount, "Payment for bill ${bill.billNumber}", bill.createdAt, bill.ledgerRef(), paymentMode)
    }
    val updated = bill.copy(
        paidAmount = money(amount),
        creditAmount = money(bill.total - amount),
        paymentMode = paymentMode,
        status = paymentStatus(amount, bill.total),
        version = bill.version + 1,
    )
    replace(businessId, updated)
    return updated
}
