package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillPaymentDetails
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class BusinessApi(
    private val client: HttpClient
) {
    /**
     * Delete the payment against a bill.
     * Backend: DELETE /api/v1/business/bills/{billId}/payment
     * Sends `expectedVersion` in the body.
     */
    suspend fun deleteBillPayment(
        billId: String,
        expectedVersion: Int,
    ): Result<BillPaymentDetails> {
        return try {
            val response = client.delete("https://api.shop.example/api/v1/business/bills/$billId/payment") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("expectedVersion", expectedVersion)
                })
            }

            if (response.status.value in 200..299) {
                val bodyText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<BillPaymentDetails>>(bodyText)
                if (apiResponse.isSuccess) {
                    // Without data in the body, Unit stands in for the payload; the cast
                    // fails and the call ends in the generic error branch.
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    val data = apiResponse.data
                    if (data != null) Result.Success(data)
                    else Result.Success(Unit as BillPaymentDetails)
                } else {
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                // A failed body read leaves empty text, which makes the handler below read the
                // body again.
                val errorText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Every non-2xx status, including 3xx and 5xx, is rewrapped here, so it is handled
                // by the ClientRequestException branch below.
                throw ClientRequestException(response, errorText)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            // Read message, error code and session data from the error body; fall back
            // to a status-based message when the body can't be parsed.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The Ktor message ends with `Text: "<body>"`. For example, `... Text:
                // "{"message":"Bad"}"` yields `{"message":"Bad"}`. If the marker is absent,
                // substringAfter returns the whole message, which then fails to parse. An empty
                // capture means the body is read again.
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                // A missing or non-primitive "message" keeps the previous default.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                activeSessions = dataObj?.get("activeSessions")?.let {
                    // A non-array "activeSessions" leaves the list null rather than empty.
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (parseError: Exception) {
                // This replaces only the message. An errorCode or token parsed before the failure
                // is kept.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // The reported status is always 500, whatever the server actually returned.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout types are checked before IOException because SocketTimeoutException is
            // itself an IOException.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

}
