// Stand-in for the app's API server: /api/v1/auth (OTP, register, login, profile, password reset,
// logout) and the device sessions under /api/v1/auth/sessions (add-on orders: AccountSetupRoutes.kt).
package stubs

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private class PhoneBody(val phone: String? = null)

@Serializable
private class VerifyOtpBody(val phone: String? = null, val otp: String? = null)

@Serializable
private class LoginBody(val phone: String? = null, val password: String? = null)

@Serializable
private class ResetPasswordBody(val phone: String? = null, val newPassword: String? = null, val otp: String? = null)

@Serializable
private class RegisterShop(val name: String? = null, val address: String? = null, val gstNumber: String? = null, val state: String? = null)

fun Route.authRoutes(store: Store) = route("/auth") {
    post("/send-otp") {
        val phone = call.receive<PhoneBody>().phone.required("phone")
        store.tx { sendOtp(phone) }
        call.ok(message = "OTP sent")
    }

    post("/verify-otp") {
        val body = call.receive<VerifyOtpBody>()
        val phone = body.phone.required("phone")
        val otp = body.otp.required("otp")
        store.tx { checkOtp(phone, otp, consume = false) }
        call.ok(message = "OTP verified")
    }

    post("/register") {
        val form = call.form()
        val name = form.text("name").required("name")
        val phone = form.text("phone").required("phone")
        val otp = form.text("otp").required("otp")
        val password = form.text("password").required("password")
        val shopText = form.text("shop").required("shop")
        val shop = try {
            stubJson.decodeFromString(RegisterShop.serializer(), shopText)
        } catch (e: IllegalArgumentException) {
            throw ApiError.badRequest("shop must be a JSON object with name and address")
        }
        val shopName = shop.name.required("shop.name")
        val shopAddress = shop.address.required("shop.address")
        val consent = Consent(
            accepted = form.text("consentAccepted") == "true",
            acceptedAt = store.now(),
            version = form.text("consentVersion"),
        )
        val data = store.tx {
            if (accountByPhone(phone) != null) {
                throw ApiError(HttpStatusCode.Conflict, "This phone number is already registered.", "PHONE_ALREADY_REGISTERED")
            }
            checkOtp(phone, otp, consume = true)
            val account = createAccount(name, phone, form.text("email"), password, consent)
            val businessId = Store.newId()
            val image = form.files["shopImage"]?.let { saveUpload("shops/$businessId-image", it) }
            val certificate = form.files["establishmentCertificate"]?.let { saveUpload("shops/$businessId-certificate", it) }
            val business = createBusiness(
                owner = account,
                name = name,
                shop = Shop(shopName, shopAddress, shop.state.blankToNull(), shop.gstNumber.blankToNull(), certificate, image),
                shopStatus = settings.newShopStatus,
                id = businessId,
            )
            val session = openSession(account, call.deviceName(), call.clientIp(), call.deviceDetails())
            authData(call, session, account, business)
        }
        call.ok(data, message = "Registration successful", status = HttpStatusCode.Created)
    }

    post("/login") {
        val body = call.receive<LoginBody>()
        val phone = body.phone.required("phone")
        val password = body.password.required("password")
        val data = store.tx {
            val account = accountByPhone(phone)?.takeIf { it.password == password }
                ?: throw ApiError(HttpStatusCode.Unauthorized, "Invalid phone number or password.", "INVALID_CREDENTIALS")
            val active = sessionsOf(account.id)
            if (active.size >= account.maxDevices) {
                val grant = grantTemporary(account)
                throw ApiError(
                    HttpStatusCode.Conflict,
                    "You are logged in on ${active.size} devices, the most this account allows. Log out of a device to continue.",
                    "DEVICE_LIMIT_REACHED",
                    buildJsonObject {
                        put("temporaryToken", grant.token)
                        put("activeSessions", JsonArray(active.map { activeSessionJson(it) }))
                    },
                )
            }
            val session = openSession(account, call.deviceName(), call.clientIp(), call.deviceDetails())
            authData(call, session, account, businessesOf(account).firstOrNull()?.first)
        }
        call.ok(data, message = "Login successful")
    }

    get("/profile") {
        val caller = call.caller(store)
        val wanted = call.request.headers["X-Business-Id"]?.trim()?.takeIf(String::isNotEmpty)
        val user = if (wanted == null || wanted == caller.account.id) {
            store.tx {
                val first = businessesOf(caller.account).firstOrNull()
                call.userJson(this, caller.account, first?.first, first?.second)
            }
        } else {
            // A business the user can no longer open answers with role "none" and no business,
            // which the app turns into its no-access screen.
            store.tx {
                val business = businesses[wanted]
                val access = business?.let { access(caller.account, it) }
                call.userJson(this, caller.account, business.takeIf { access != null }, access)
            }
        }
        call.ok(user)
    }

    post("/reset-password") {
        val body = call.receive<ResetPasswordBody>()
        val phone = body.phone.required("phone")
        val newPassword = body.newPassword.required("newPassword")
        val otp = body.otp.required("otp")
        store.tx {
            val account = accountByPhone(phone) ?: throw ApiError.notFound("No account uses this phone number.")
            checkOtp(phone, otp, consume = true)
            account.password = newPassword
            // A new password ends every session of the account.
            sessions.values.removeIf { it.accountId == account.id }
        }
        call.ok(message = "Password reset successful")
    }

    post("/logout") {
        val caller = call.caller(store)
        store.tx { sessions.remove(caller.session.id) }
        call.ok(message = "Logged out")
    }

    route("/sessions") {
        get {
            val (account, current) = call.sessionOwner(store)
            val data = store.tx {
                buildJsonObject {
                    put("sessions", JsonArray(sessionsOf(account.id).map { s ->
                        buildJsonObject {
                            put("_id", s.id)
                            put("deviceName", s.deviceName)
                            put("ip", s.ip)
                            put("lastActive", s.lastActive)
                            put("deviceDetails", s.deviceDetails)
                            put("createdAt", s.createdAt)
                            put("isCurrentSession", s.id == current?.id)
                        }
                    }))
                    put("maxDevices", account.maxDevices)
                    put("addonPrice", settings.addonPrice)
                }
            }
            call.ok(data)
        }

        delete("/{sessionId}") {
            val (account, _) = call.sessionOwner(store)
            val id = call.parameters["sessionId"]
            store.tx {
                val session = sessions[id]?.takeIf { it.accountId == account.id } ?: throw ApiError.notFound("Session not found.")
                sessions.remove(session.id)
            }
            call.ok(message = "Session ended")
        }

        addonRoutes(store)
    }
}

internal fun Store.authData(call: ApplicationCall, session: Session, account: Account, business: Business?): JsonObject =
    buildJsonObject {
        put("token", session.token)
        put("user", call.userJson(this@authData, account, business, business?.let { access(account, it) }))
    }

private fun activeSessionJson(s: Session) = buildJsonObject {
    put("_id", s.id)
    put("deviceName", s.deviceName)
    put("ip", s.ip)
    put("location", null as String?)
    put("deviceDetails", s.deviceDetails)
    put("lastActive", s.lastActive)
    put("createdAt", s.createdAt)
}

internal fun ApplicationCall.deviceDetails(): String = request.headers[HttpHeaders.UserAgent] ?: "Unknown device"

internal fun ApplicationCall.deviceName(): String = deviceDetails().substringBefore(' ').take(60)

internal fun ApplicationCall.clientIp(): String = request.origin.remoteAddress

fun Store.saveUpload(pathWithoutExtension: String, upload: Upload): String {
    val extension = upload.fileName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }
        ?: upload.contentType?.substringAfter('/')?.substringBefore(';')?.takeIf { it.length <= 5 }
        ?: "bin"
    val path = "uploads/$pathWithoutExtension.$extension"
    uploads[path.removePrefix("uploads/")] = upload
    return path
}
