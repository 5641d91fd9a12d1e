package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.AuthData
import com.welsalia.rensaren.data.model.StaffAccess
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Staff access. The screens call it directly and catch failures, so a call throws with the
 * server's message instead of returning a Result.
 */
class StaffAccessApi(private val client: HttpClient) {
    private val base = "${Constants.API_V1}/staff-access"

    /** The staff of the current business (X-Business-Id), paused ones included. Owner only. */
    suspend fun list(): List<StaffAccess> = safeApiCall<List<StaffAccess>> { client.get(base) }.orThrow()

    suspend fun create(name: String, phone: String, accessEnabled: Boolean, permissions: List<String>): StaffAccess =
        safeApiCall<StaffAccess> {
            client.post(base) {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("name", name); put("phone", phone); put("accessEnabled", accessEnabled)
                    put("permissions", JsonArray(permissions.map(::JsonPrimitive)))
                })
            }
        }.orThrow()

    /** [version] is the one the record was read with; a record changed since answers 409. */
    suspend fun update(id: String, name: String, accessEnabled: Boolean, permissions: List<String>, version: Int): StaffAccess =
        safeApiCall<StaffAccess> {
            client.patch("$base/$id") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("name", name); put("accessEnabled", accessEnabled)
                    put("permissions", JsonArray(permissions.map(::JsonPrimitive))); put("version", version)
                })
            }
        }.orThrow()

    suspend fun remove(id: String, version: Int) {
        safeApiCall<Unit> { client.delete("$base/$id") { parameter("version", version) } }.orThrow()
    }

    /**
     * A staff member whose phone an owner added creates the login with the OTP sent by
     * AuthApi.sendRegistrationOtp. The reply is a signed-in session, as after login.
     */
    suspend fun register(name: String, phone: String, password: String, otp: String): AuthData =
        safeApiCall<AuthData> {
            client.post("${Constants.API_V1}/auth/staff/register") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("name", name); put("phone", phone); put("password", password); put("otp", otp)
                })
            }
        }.orThrow()
}

/** A failed call: the server's message, with the HTTP status ([code], -1 without one) and error code. */
class ApiException(message: String, val code: Int, val errorCode: String?) : IllegalStateException(message)

internal fun <T> Result<T>.orThrow(): T = when (this) {
    is Result.Success -> data
    is Result.Error -> throw ApiException(message, code, errorCode)
    Result.Loading -> throw IllegalStateException("Request did not finish")
}
