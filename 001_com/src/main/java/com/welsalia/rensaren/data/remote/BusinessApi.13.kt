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
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BusinessApi(
    private val client: HttpClient
) {
    /**
     * Records a payment against an existing bill.
     *
     * Endpoint: PATCH /api/v1/business/bills/{billId}/payment
     * Body: { "amount": ..., "paymentMode": ..., "expectedVersion": ... }
     *
     * @param billId The ID of the bill to update.
     * @param amount The payment amount being recorded.
     * @param paymentMode The payment mode.
     * @param expectedVersion The bill version the caller expects.
     * @return Result with the updated [BillPaymentDetails].
     */
    suspend fun updateBillPayment(
        billId: String,
        amount: Double,
        paymentMode: String,
        expectedVersion: Int
    ): Result<BillPaymentDetails> {
        try {
            val response = client.patch("https://api.shop.example/api/v1/business/bills/$billId/payment") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("amount", amount)
                        put("paymentMode", paymentMode)
                        put("expectedVersion", expectedVersion)
                    }
                )
            }
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(BillPaymentDetails.serializer()),
                    responseText
                )
                // A 2xx reply can still carry isSuccess = false. It then becomes an error with the
                // server's message, or a fixed text if that message is blank.
                return if (apiResponse.isSuccess) {
                    apiResponse.data?.let { Result.Success(it) }
                        ?: Result.Success(Unit as BillPaymentDetails)
                } else {
                    Result.Error(
                        apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            }
            // Non-2xx responses are turned into a ClientRequestException and handled below
            val responseText = try {
                // A body that can't be read becomes an empty string, so the original status is
                // still reported.
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }
            // Every non-2xx status, 5xx included, reaches the ClientRequestException handler with
            // its real status code.
            throw ClientRequestException(response, responseText)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating. Without this, the generic
            // Exception handler below would turn it into an error result.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, else read the response body
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                // A body that isn't a JSON object throws here and falls through to the
                // status-based messages.
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                // A missing or non-primitive "message" keeps the default text.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                // Only a JSON array is decoded; any other shape leaves activeSessions null.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) {
                        appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                    } else {
                        null
                    }
                }
            } catch (parseError: Exception) {
                // Only the message is replaced here. An errorCode or temporaryToken already read
                // before a later parse failure is kept.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            // The HTTP status travels with the error so callers can branch on it.
            return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Reported as 500 whatever the actual server status was.
            return Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Timeout types are matched before IOException because SocketTimeoutException is an
            // IOException. Moving the IOException branch up would report timeouts as general
            // network errors.
            Napier.e("API Error: " + e.message, e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            return Result.Error(friendlyMessage)
        }
    }
}
