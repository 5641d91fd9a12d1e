// Stand-in for the app's API server: staff setting up the login an owner added
// (/api/v1/auth/staff) and orders for extra device slots (/api/v1/auth/sessions/addon).
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private class StaffOtpBody(val phone: String? = null)

@Serializable
private class StaffRegisterBody(val name: String? = null, val phone: String? = null, val password: String? = null, val otp: String? = null)

@Serializable
private class AddonOrderBody(val count: Int? = null)

@Serializable
private class AddonVerifyBody(val razorpayOrderId: String? = null)

/** Seconds the app waits before it offers to send another staff setup OTP. */
private const val STAFF_OTP_RETRY_SECONDS = 30

fun Route.staffSetupRoutes(store: Store) = route("/auth/staff") {
    post("/send-otp") {
        val phone = call.receive<StaffOtpBody>().phone.required("phone")
        store.tx {
            requireStaffSetup(phone)
            sendOtp(phone)
        }
        call.ok(buildJsonObject {
            put("message", "OTP sent to +91 $phone")
            put("retryAfterSeconds", STAFF_OTP_RETRY_SECONDS)
        })
    }

    post("/register") {
        val body = call.receive<StaffRegisterBody>()
        val name = body.name.required("name")
        val phone = body.phone.required("phone")
        val password = body.password.required("password")
        val otp = body.otp.required("otp")
        if (password.length < 6) throw ApiError.badRequest("Password must be at least 6 characters")
        val data = store.tx {
            requireStaffSetup(phone)
            checkOtp(phone, otp, consume = true)
            // The app sends this request only once the privacy consent is ticked.
            val account = createAccount(name, phone, null, password, Consent(true, now(), null))
            val session = openSession(account, call.deviceName(), call.clientIp(), call.deviceDetails())
            authData(call, session, account, businessesOf(account).firstOrNull()?.first)
        }
        call.ok(data, message = "Registration successful", status = HttpStatusCode.Created)
    }
}

/** Staff setup is open only to a phone an owner added with access enabled, and only once. */
private fun Store.requireStaffSetup(phone: String) {
    if (staffEntries(phone).isEmpty()) {
        throw ApiError.forbidden("No shop has added this number yet. Ask your shop owner to add it and enable access.", "STAFF_NOT_ADDED")
    }
    if (accountByPhone(phone) != null) {
        throw ApiError(HttpStatusCode.Conflict, "This number already has a login. Sign in with it instead.", "PHONE_ALREADY_REGISTERED")
    }
}

/** Under /auth/sessions: the caller holds a session token or a device-limit temporary token. */
fun Route.addonRoutes(store: Store) = route("/addon") {
    post("/order") {
        val (account, _) = call.sessionOwner(store)
        val count = call.receive<AddonOrderBody>().count
        if (count == null || count < 1) throw ApiError.badRequest("count must be at least 1")
        val order = store.tx {
            // Amounts of orders are in paise.
            AddonOrder(Store.newId(), account.id, count, count * settings.addonPrice * 100).also { addonOrders[it.id] = it }
        }
        call.ok(
            buildJsonObject {
                put("orderId", order.id)
                put("amount", order.amount)
                put("count", order.count)
                put("keyId", null as String?)
            },
            status = HttpStatusCode.Created,
        )
    }

    post("/verify") {
        val (account, _) = call.sessionOwner(store)
        val orderId = call.receive<AddonVerifyBody>().razorpayOrderId.required("razorpayOrderId")
        store.tx { addonOrders[orderId]?.takeIf { it.accountId == account.id } } ?: throw ApiError.notFound("Order not found.")
        // Nothing can pay an order here, so none is ever confirmed and no slot is added.
        throw ApiError(HttpStatusCode.PaymentRequired, "No payment was received for this order; it stays unpaid.", "PAYMENT_NOT_RECEIVED")
    }
}
