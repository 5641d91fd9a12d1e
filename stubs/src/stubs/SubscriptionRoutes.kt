// Stand-in for the app's API server: /api/v1/subscriptions (the plans of the businesses a user owns
// and of their staff, and orders for them) and /api/v1/promotions (the stand-in's own promotions
// file). No payment provider stands behind this server: orders are created pending, verify never
// succeeds and reconcile leaves them as they are.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An order for one plan term; [amount] is in paise. */
data class SubscriptionOrderRecord(
    val id: String,
    val accountId: String,
    val kind: String,
    val targetId: String,
    val period: String,
    val amount: Long,
    val requestId: String,
    val createdAt: String,
    var status: String = "pending",
)

/** One plan as the overview lists it. */
class Plan(val kind: String, val targetId: String, val business: Business, val title: String, val subtitle: String, val status: String, val validUntil: String?)

// Plan prices in paise: monthly and yearly.
private val PRICES = mapOf("business" to (19_900L to 199_000L), "staff" to (9_900L to 99_000L))
private const val GRACE_DAYS = 30L
private const val GATEWAY_KEY_ID = "rzp_test_standin"

@Serializable
private class OrderBody(val kind: String? = null, val targetId: String? = null, val period: String? = null, val requestId: String? = null)

/**
 * The status of the plan [kind]:[targetId]. The owner's first business is free. A plan with no
 * term on record is active; after its term it is in grace for 30 days, then expired.
 */
fun Store.planStatus(kind: String, targetId: String, business: Business): Pair<String, String?> {
    if (kind == "business" && businesses.values.firstOrNull { it.ownerId == business.ownerId }?.id == business.id) return "free" to null
    val until = planValidUntil["$kind:$targetId"] ?: return "active" to null
    val end = Instant.parse(until)
    val now = Instant.now()
    val status = when {
        now.isBefore(end) -> "active"
        now.isBefore(end.plus(GRACE_DAYS, ChronoUnit.DAYS)) -> "grace"
        else -> "expired"
    }
    // In grace the app labels the date as the grace end.
    return status to if (status == "grace") end.plus(GRACE_DAYS, ChronoUnit.DAYS).toString() else until
}

/** The plans of the businesses [account] owns and of their staff. */
fun Store.plansOf(account: Account): List<Plan> = businesses.values.filter { it.ownerId == account.id }.flatMap { business ->
    val (status, until) = planStatus("business", business.id, business)
    listOf(Plan("business", business.id, business, business.shop.name, business.shop.address, status, until)) +
        staff.values.filter { it.businessId == business.id }.map { member ->
            val (memberStatus, memberUntil) = planStatus("staff", member.id, business)
            Plan("staff", member.id, business, member.name, "${member.phone} · ${business.shop.name}", memberStatus, memberUntil)
        }
}

/**
 * Why [account] may only view and export in [business], or null when changes are allowed: the
 * business's plan has expired, or, for staff, their own plan has.
 */
fun Store.readOnlyMessage(account: Account, business: Business): String? {
    if (planStatus("business", business.id, business).first == "expired") {
        return "The plan for ${business.shop.name} has expired. Renew it to add, edit or delete records."
    }
    if (business.ownerId == account.id) return null
    val member = staffEntries(account.phone).firstOrNull { it.businessId == business.id } ?: return null
    return if (planStatus("staff", member.id, business).first == "expired") {
        "Your staff plan for ${business.shop.name} has expired. Ask the owner to renew it to make changes."
    } else null
}

private fun orderJson(order: SubscriptionOrderRecord): JsonObject = buildJsonObject {
    put("id", order.id)
    put("kind", order.kind)
    put("targetId", order.targetId)
    put("status", order.status)
    put("amount", order.amount)
    put("currency", "INR")
    put("period", order.period)
    put("orderId", "order_${order.id}")
    put("keyId", GATEWAY_KEY_ID)
}

fun Route.subscriptionRoutes(store: Store) = route("/subscriptions") {
    get {
        val caller = call.caller(store)
        val overview = store.tx {
            buildJsonObject {
                put("enabled", true)
                put("items", JsonArray(plansOf(caller.account).map { plan ->
                    buildJsonObject {
                        put("kind", plan.kind)
                        put("targetId", plan.targetId)
                        put("businessId", plan.business.id)
                        put("title", plan.title)
                        put("subtitle", plan.subtitle)
                        put("status", plan.status)
                        put("validUntil", plan.validUntil)
                        put("monthlyPrice", PRICES.getValue(plan.kind).first)
                        put("yearlyPrice", PRICES.getValue(plan.kind).second)
                    }
                }))
                put("orders", JsonArray(subscriptionOrders.values.filter { it.accountId == caller.account.id }.reversed().map(::orderJson)))
            }
        }
        call.ok(overview)
    }

    post("/orders") {
        val caller = call.caller(store)
        val body = call.receive<OrderBody>()
        val kind = body.kind.required("kind").takeIf { it in PRICES } ?: throw ApiError.badRequest("kind must be business or staff")
        val targetId = body.targetId.required("targetId")
        val period = body.period.required("period").takeIf { it == "monthly" || it == "yearly" }
            ?: throw ApiError.badRequest("period must be monthly or yearly")
        val requestId = body.requestId.required("requestId")
        val (order, created) = store.tx {
            // A repeated requestId answers with the order that request already made.
            subscriptionOrders.values.firstOrNull { it.accountId == caller.account.id && it.requestId == requestId }?.let { return@tx it to false }
            val plan = plansOf(caller.account).firstOrNull { it.kind == kind && it.targetId == targetId }
                ?: throw ApiError.notFound("No such plan.")
            if (plan.status == "free") throw ApiError.badRequest("This business is free and needs no plan.", "PLAN_NOT_PAYABLE")
            val prices = PRICES.getValue(kind)
            SubscriptionOrderRecord(Store.newId(), caller.account.id, kind, targetId, period, if (period == "yearly") prices.second else prices.first, requestId, now())
                .also { subscriptionOrders[it.id] = it } to true
        }
        call.ok(orderJson(order), message = "Order created", status = if (created) HttpStatusCode.Created else HttpStatusCode.OK)
    }

    post("/orders/{id}/verify") {
        val caller = call.caller(store)
        val id = call.parameters["id"].orEmpty()
        store.tx { subscriptionOrders[id]?.takeIf { it.accountId == caller.account.id } } ?: throw ApiError.notFound("Order not found.")
        throw ApiError.badRequest("Payment could not be verified. No subscription time was added.", "PAYMENT_NOT_VERIFIED")
    }

    post("/orders/{id}/reconcile") {
        val caller = call.caller(store)
        val id = call.parameters["id"].orEmpty()
        val order = store.tx { subscriptionOrders[id]?.takeIf { it.accountId == caller.account.id } } ?: throw ApiError.notFound("Order not found.")
        call.ok(orderJson(order))
    }
}

fun defaultPromotionsFile(): File = File(System.getenv("STUB_PROMOTIONS") ?: "stubs/promotions.json")

/** GET /promotions answers the promotions file as stored; its images (promotions/ beside it) are served under /uploads/promotions/. */
fun Route.promotionRoutes(store: Store, file: File = defaultPromotionsFile()) {
    File(file.parentFile, "promotions").listFiles().orEmpty().filter { it.isFile }.forEach { image ->
        store.tx { uploads["promotions/${image.name}"] = Upload(image.name, "image/png".takeIf { image.extension == "png" }, image.readBytes()) }
    }
    get("/promotions") {
        val promotions = if (file.isFile) stubJson.parseToJsonElement(file.readText()) else JsonArray(emptyList())
        call.ok(promotions)
    }
}
