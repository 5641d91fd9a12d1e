// Stand-in for the app's API server: who is calling (Bearer token) and for which business
// (X-Business-Id), and the user object the app decodes as UserModel.
package stubs

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Caller(val account: Account, val session: Session)

class BusinessCaller(val account: Account, val session: Session, val business: Business, val access: Access, val readOnly: String? = null) {
    fun require(permission: String) {
        if (permission !in access.permissions) throw ApiError.forbidden("You do not have permission to do this.", "PERMISSION_DENIED")
        // An expired plan leaves only viewing and exporting (SubscriptionRoutes).
        if (readOnly != null && permission.substringAfterLast('.') !in setOf("view", "export")) throw ApiError.forbidden(readOnly, "SUBSCRIPTION_READ_ONLY")
    }
}

fun ApplicationCall.bearerToken(): String? =
    request.headers[HttpHeaders.Authorization]
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()?.takeIf(String::isNotEmpty)

/** The logged-in caller; a missing, unknown or ended session answers 401. Marks the session active. */
fun ApplicationCall.caller(store: Store): Caller {
    val token = bearerToken() ?: throw ApiError.unauthorized()
    return store.tx {
        val session = sessionByToken(token) ?: throw ApiError.unauthorized("Session expired. Please log in again.")
        val account = accounts[session.accountId] ?: throw ApiError.unauthorized()
        session.lastActive = now()
        Caller(account, session)
    }
}

/**
 * The caller and the business named by X-Business-Id. Without the header (or with the account id,
 * which the app sends before it knows a business) the first business the user can open is used;
 * a business the user has no access to answers 403.
 */
fun ApplicationCall.businessCaller(store: Store): BusinessCaller {
    val caller = caller(store)
    val wanted = request.headers["X-Business-Id"]?.trim()?.takeIf(String::isNotEmpty)
    return store.tx {
        val (business, access) =
            if (wanted == null || wanted == caller.account.id) {
                businessesOf(caller.account).firstOrNull()
                    ?: throw ApiError.forbidden("No business is linked to this account.", "NO_BUSINESS")
            } else {
                val business = businesses[wanted]
                val access = business?.let { access(caller.account, it) }
                    ?: throw ApiError.forbidden("You do not have access to this business.", "BUSINESS_ACCESS_DENIED")
                business to access
            }
        BusinessCaller(caller.account, caller.session, business, access, readOnlyMessage(caller.account, business))
    }
}

/** The caller's account for the session endpoints: a session token or a device-limit temporary token. */
fun ApplicationCall.sessionOwner(store: Store): Pair<Account, Session?> {
    val token = bearerToken() ?: throw ApiError.unauthorized()
    return store.tx {
        sessionByToken(token)?.let { session ->
            session.lastActive = now()
            return@tx accounts.getValue(session.accountId) to session
        }
        val grant = tempGrants[token]?.takeIf { it.expiresAt.isAfter(Instant.now()) }
            ?: throw ApiError.unauthorized("Session expired. Please log in again.")
        (accounts[grant.accountId] ?: throw ApiError.unauthorized()) to null
    }
}

/** A shop with its logo as a full address on this server, as the app loads it directly. */
fun ApplicationCall.shopJson(shop: Shop): JsonObject {
    val rendered = shop.logoUrl?.let { if (it.startsWith("uploads/")) shop.copy(logoUrl = "${baseUrl()}/$it") else shop } ?: shop
    return stubJson.encodeToJsonElement(Shop.serializer(), rendered) as JsonObject
}

fun ApplicationCall.baseUrl(): String = "http://" + (request.headers[HttpHeaders.Host] ?: "127.0.0.1")

/** The user as the app's UserModel reads it, seen from [business] (null: no business, role "none"). */
fun ApplicationCall.userJson(store: Store, account: Account, business: Business?, access: Access?): JsonObject = buildJsonObject {
    put("id", account.id)
    put("accountId", account.id)
    put("businessId", business?.id)
    put("accessRole", if (business == null) "none" else access?.role ?: "none")
    put("permissions", JsonArray(access?.permissions.orEmpty().map(::JsonPrimitive)))
    val readOnly = business?.let { store.readOnlyMessage(account, it) }
    put("subscriptionReadOnly", readOnly != null)
    put("subscriptionMessage", readOnly)
    put("accountName", account.name)
    put("accountPhone", account.phone)
    put("ownerPhone", business?.let { store.accounts[it.ownerId]?.phone } ?: account.phone)
    put("name", account.name)
    put("phone", account.phone)
    put("email", account.email)
    if (business != null) {
        put("shop", shopJson(business.shop))
        put("shopStatus", business.shopStatus)
        put("canChargeExtraGst", business.canChargeExtraGst)
    }
    put("isVerified", account.isVerified)
    account.consent?.let { put("consent", stubJson.encodeToJsonElement(Consent.serializer(), it)) }
    put("createdAt", account.createdAt)
}
