// Stand-in for the app's API server: /api/v1/businesses (the shops a user can open, creating and
// editing them, the shop logo). The profile of one business is GET /api/v1/auth/profile with
// X-Business-Id (AuthRoutes).
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private class ShopBody(val name: String? = null, val address: String? = null, val state: String? = null, val gstNumber: String? = null)

@Serializable
private class BusinessBody(val name: String? = null, val shop: ShopBody? = null, val requestId: String? = null)

fun Route.businessRoutes(store: Store) = route("/businesses") {
    get {
        val caller = call.caller(store)
        val list = store.tx {
            businessesOf(caller.account).map { (business, access) ->
                buildJsonObject {
                    put("id", business.id)
                    put("name", business.name)
                    put("shop", call.shopJson(business.shop))
                    put("shopStatus", business.shopStatus)
                    put("customerCount", customersOf(business.id).size)
                    put("accessRole", access.role)
                    put("permissions", JsonArray(access.permissions.map(::JsonPrimitive)))
                }
            }
        }
        call.ok(JsonArray(list))
    }

    post {
        val caller = call.caller(store)
        val body = call.receive<BusinessBody>()
        val name = body.name.required("name")
        val shop = body.shop ?: throw ApiError.badRequest("shop is required")
        val shopName = shop.name.required("shop.name")
        val shopAddress = shop.address.required("shop.address")
        val requestId = body.requestId.blankToNull()
        val (user, created) = store.tx {
            // A repeated requestId answers with the business that request already made.
            val earlier = requestId?.let { id -> businesses.values.firstOrNull { it.ownerId == caller.account.id && it.requestId == id } }
            val business = earlier ?: createBusiness(
                owner = caller.account,
                name = name,
                shop = Shop(shopName, shopAddress, shop.state.blankToNull(), shop.gstNumber.blankToNull()),
                shopStatus = settings.newShopStatus,
                requestId = requestId,
            )
            call.userJson(this, caller.account, business, access(caller.account, business)) to (earlier == null)
        }
        call.ok(user, message = "Business created", status = if (created) HttpStatusCode.Created else HttpStatusCode.OK)
    }

    patch("/{id}") {
        val body = call.receive<BusinessBody>()
        val name = body.name?.required("name")
        val shop = body.shop?.let { Shop(it.name.required("shop.name"), it.address.required("shop.address"), it.state.blankToNull(), it.gstNumber.blankToNull()) }
        val user = call.ownedBusiness(store) { caller, business ->
            name?.let { business.name = it }
            shop?.let { business.shop = business.shop.copy(name = it.name, address = it.address, state = it.state, gstNumber = it.gstNumber) }
            call.userJson(this, caller.account, business, access(caller.account, business))
        }
        call.ok(user, message = "Business updated")
    }

    put("/{id}/logo") {
        val image = call.form().files["image"] ?: throw ApiError.badRequest("image is required")
        if (image.bytes.isEmpty()) throw ApiError.badRequest("image is empty")
        val user = call.ownedBusiness(store) { caller, business ->
            business.shop.logoUrl?.let { uploads.remove(it.removePrefix("uploads/")) }
            // A new name per upload, so image caches never show the old logo.
            business.shop = business.shop.copy(logoUrl = saveUpload("logos/${business.id}-${Store.newId()}", image))
            call.userJson(this, caller.account, business, access(caller.account, business))
        }
        call.ok(user, message = "Logo updated")
    }

    delete("/{id}/logo") {
        val user = call.ownedBusiness(store) { caller, business ->
            business.shop.logoUrl?.let { uploads.remove(it.removePrefix("uploads/")) }
            business.shop = business.shop.copy(logoUrl = null)
            call.userJson(this, caller.account, business, access(caller.account, business))
        }
        call.ok(user, message = "Logo removed")
    }
}

/** Runs [block] on the business in the path, which only its owner may change (else 403). */
private fun <T> ApplicationCall.ownedBusiness(store: Store, block: Store.(Caller, Business) -> T): T {
    val caller = caller(store)
    val id = parameters["id"]
    return store.tx {
        val business = businesses[id]
        val access = business?.let { access(caller.account, it) }
            ?: throw ApiError.forbidden("You do not have access to this business.", "BUSINESS_ACCESS_DENIED")
        if (access.role != "owner") throw ApiError.forbidden("Only the owner can change the business.", "PERMISSION_DENIED")
        block(caller, business)
    }
}
