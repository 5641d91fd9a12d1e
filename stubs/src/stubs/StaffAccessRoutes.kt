// Stand-in for the app's API server: /api/v1/staff-access, the staff an owner lets into the
// business named by X-Business-Id and what each may do there. Store.access applies the entries.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private class StaffAccessBody(
    val name: String? = null,
    val phone: String? = null,
    val accessEnabled: Boolean? = null,
    val permissions: List<String>? = null,
    val version: Int? = null,
)

private val STAFF_PHONE = Regex("^[6-9]\\d{9}$")

fun Route.staffAccessRoutes(store: Store) = route("/staff-access") {
    get {
        val ctx = call.ownerCaller(store)
        val list = store.tx { staff.values.filter { it.businessId == ctx.business.id }.map(::staffAccessJson) }
        call.ok(JsonArray(list))
    }

    post {
        val ctx = call.ownerCaller(store)
        val body = call.receive<StaffAccessBody>()
        val name = body.name.required("name")
        val phone = body.phone.required("phone")
        if (!STAFF_PHONE.matches(phone)) throw ApiError.badRequest("Enter a valid 10-digit mobile number.")
        val permissions = checkedPermissions(body.permissions.orEmpty())
        val member = store.tx {
            if (staff.values.any { it.businessId == ctx.business.id && it.phone == phone }) {
                throw ApiError(HttpStatusCode.Conflict, "This number already has staff access in this shop.", "STAFF_ALREADY_ADDED")
            }
            StaffMember(Store.newId(), ctx.business.id, name, phone, body.accessEnabled ?: true, permissions)
                .also { staff[it.id] = it }
        }
        call.ok(staffAccessJson(member), message = "Staff access added", status = HttpStatusCode.Created)
    }

    patch("/{id}") {
        val ctx = call.ownerCaller(store)
        val body = call.receive<StaffAccessBody>()
        val name = body.name?.required("name")
        val permissions = body.permissions?.let(::checkedPermissions)
        val member = store.tx {
            val member = staffOf(ctx, call.parameters["id"], body.version)
            name?.let { member.name = it }
            body.accessEnabled?.let { member.accessEnabled = it }
            permissions?.let { member.permissions = it }
            member.version++
            member
        }
        call.ok(staffAccessJson(member), message = "Staff access saved")
    }

    delete("/{id}") {
        val ctx = call.ownerCaller(store)
        val version = call.request.queryParameters["version"]?.let {
            it.toIntOrNull() ?: throw ApiError.badRequest("version must be a number")
        }
        store.tx {
            val member = staffOf(ctx, call.parameters["id"], version)
            staff.remove(member.id)
        }
        call.ok(message = "Staff access removed")
    }
}

/** Staff access is managed by the business owner only. */
private fun ApplicationCall.ownerCaller(store: Store): BusinessCaller =
    businessCaller(store).also {
        if (it.access.role != "owner") throw ApiError.forbidden("Only the shop owner can manage staff access.", "OWNER_ONLY")
    }

/** The entry [id] of the caller's business; a [version] other than the stored one answers 409. */
private fun Store.staffOf(ctx: BusinessCaller, id: String?, version: Int?): StaffMember {
    val member = staff[id]?.takeIf { it.businessId == ctx.business.id } ?: throw ApiError.notFound("Staff access not found.")
    if (version != null && version != member.version) {
        throw ApiError(
            HttpStatusCode.Conflict,
            "This staff access was changed elsewhere. Open the latest record and try again.",
            "VERSION_CONFLICT",
        )
    }
    return member
}

private fun checkedPermissions(values: List<String>): List<String> {
    val unknown = values.filter { it !in OWNER_PERMISSIONS }
    if (unknown.isNotEmpty()) throw ApiError.badRequest("Unknown permissions: ${unknown.joinToString()}")
    return values.distinct()
}

private fun staffAccessJson(member: StaffMember): JsonObject = buildJsonObject {
    put("id", member.id)
    put("name", member.name)
    put("phone", member.phone)
    put("accessEnabled", member.accessEnabled)
    put("permissions", JsonArray(member.permissions.map(::JsonPrimitive)))
    put("version", member.version)
}
