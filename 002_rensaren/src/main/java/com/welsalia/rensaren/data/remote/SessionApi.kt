/*
 * Calls the device-session endpoints under API_V1/auth/sessions: list sessions, end one, create an
 * add-on order, and verify that order's payment. Each request runs inside safeApiCall and returns
 * a Result instead of throwing. verifyPurchase sends the three payment identifiers together with
 * the count, and purchaseAddon posts only the count.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * Device sessions. A non-null tempToken (from a login refused for the device limit) is sent as the
 * bearer token in place of the session token.
 */
class SessionApi(private val client: HttpClient) {

    private val base = "${Constants.API_V1}/auth/sessions"

    suspend fun getSessions(tempToken: String?): Result<SessionsResponseData> = safeApiCall {
        client.get(base) { bearer(tempToken) }
    }

    suspend fun terminateSession(sessionId: String, tempToken: String?): Result<Unit> = safeApiCall {
        client.delete("$base/$sessionId") { bearer(tempToken) }
    }

    suspend fun purchaseAddon(count: Int, tempToken: String?): Result<PurchaseAddonResponse> = safeApiCall {
        client.post("$base/addon/order") {
            bearer(tempToken)
            contentType(ContentType.Application.Json)
            // The JSON content type is set before the body, so the request object is sent as JSON.
            setBody(PurchaseAddonRequest(count))
        }
    }

    suspend fun verifyPurchase(
        razorpayOrderId: String,
        razorpayPaymentId: String,
        razorpaySignature: String,
        count: Int,
        tempToken: String?,
    ): Result<Unit> = safeApiCall {
        client.post("$base/addon/verify") {
            bearer(tempToken)
            contentType(ContentType.Application.Json)
            setBody(VerifyAddonRequest(razorpayOrderId, razorpayPaymentId, razorpaySignature, count))
        }
    }

    private fun HttpRequestBuilder.bearer(tempToken: String?) {
        // With a null tempToken this helper leaves the request headers untouched.
        if (tempToken != null) header(HttpHeaders.Authorization, "Bearer $tempToken")
    }
}
