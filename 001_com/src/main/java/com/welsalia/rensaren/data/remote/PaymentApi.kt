/*
 * Sends two payment calls to the backend over a Ktor client and turns each outcome into a Result
 * instead of throwing: one creates a settlement order for a defaulter, the other verifies the
 * gateway's order, payment and signature ids. Both methods follow the same path. They post JSON,
 * raise any non-2xx status as a ClientRequestException, decode the ApiResponse envelope, and map
 * it to Success or Error. The catch order sorts the exceptions: cancellation is rethrown, request
 * errors have their JSON body parsed, and everything else becomes a fixed user-facing message.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.SettlementOrderResponse
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class PaymentApi(private val client: HttpClient) {

    /**
     * The whole body is one try expression, so the Result returned is the last expression of
     * whichever branch runs: either the when after decoding or a Result.Error built in a catch.
     */
    suspend fun createSettlementOrder(
        defaulterId: String,
    ): Result<SettlementOrderResponse> = try {
        val response = client.post("${Constants.API_V1}/payments/settlement/create-order") {
            contentType(ContentType.Application.Json)
            setBody(CreateSettlementOrderRequest(defaulterId))
        }
        // The status is checked by hand, so any non-2xx code, 5xx included, is raised as
        // ClientRequestException and handled by the parsing branch below; a body that cannot be
        // read becomes empty text.
        if (response.status.value !in 200..299) {
            val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw ClientRequestException(response, errorText)
        }
        // Success is decided by the envelope's isSuccess, not by the HTTP status, so a 200 whose
        // envelope says false still yields an Error.
        val body: ApiResponse<SettlementOrderResponse> = appJson.decodeFromString(
            ApiResponse.serializer(SettlementOrderResponse.serializer()),
            response.bodyAsText(),
        )
        when {
            // A successful envelope with null data is still reported as an Error, because Success
            // here needs a SettlementOrderResponse value.
            body.isSuccess -> body.data?.let { Result.Success(it) } ?: Result.Error("Something went wrong")
            else -> Result.Error(body.message.ifBlank { "Something went wrong" }, errorCode = body.errorCode)
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown ahead of the broader handlers so coroutine cancellation propagates instead of
        // becoming an error Result; this catch must stay above catch (e: Exception).
        throw e
    } catch (e: ClientRequestException) {
        // The error body is embedded in the exception message; fall back to reading the response.
        var message = "Request failed"
        // These stay null unless the error body is valid JSON carrying the matching fields.
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // Ktor ends the message with Text: "<body>", so for Text: "{"message":"Bad id"}" this
            // keeps {"message":"Bad id"}. An empty body gives Text: "" and an empty string, which
            // triggers reading the response again.
            val errorText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty {
                e.response.bodyAsText()
            }
            // Any text that is not a JSON object throws here and drops into the status-based
            // message below.
            val rawJson = appJson.decodeFromString(JsonObject.serializer(), errorText)
            message = (rawJson["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (rawJson["errorCode"] as? JsonPrimitive)?.content
            // temporaryToken and activeSessions are read only from the nested data object; if data
            // is missing or not an object, both stay null.
            val dataObj = rawJson["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            val sessionsArr = dataObj?.get("activeSessions") as? JsonArray
            activeSessions = sessionsArr?.let {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
            }
        } catch (ex: Exception) {
            // This runs when any step above throws. Fields already parsed, such as errorCode, are
            // kept, but message is replaced: 429 gives the rate-limit text and 400 gives "Request
            // failed with status 400".
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        // Every request error carries the HTTP status as code, so callers can tell a 401 from a
        // 404 even when the body gave no message.
        Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions,
        )
    } catch (e: ServerResponseException) {
        // The reported code is always 500, whatever 5xx code the server sent.
        Result.Error(message = "Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        // Only this branch logs. The timeout types are listed before IOException, which
        // SocketTimeoutException extends, so they get the more specific message.
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        val msg = when (e) {
            is HttpRequestTimeoutException,
            is ConnectTimeoutException,
            is SocketTimeoutException -> "Request timed out. Please check your internet connection."

            is IOException -> "Network error. Please check your connection."
            is kotlinx.coroutines.CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(message = msg)
    }

    /**
     * Apart from its request body and Unit payload, this mirrors createSettlementOrder step for
     * step, so a change to error handling usually has to be made in both.
     */
    suspend fun verifySettlement(
        razorpayOrderId: String,
        razorpayPaymentId: String,
        razorpaySignature: String,
    ): Result<Unit> = try {
        val response = client.post("${Constants.API_V1}/payments/settlement/verify") {
            contentType(ContentType.Application.Json)
            setBody(
                VerifySettlementRequest(
                    razorpayOrderId = razorpayOrderId,
                    razorpayPaymentId = razorpayPaymentId,
                    razorpaySignature = razorpaySignature,
                )
            )
        }
        // As in createSettlementOrder, a 5xx here also ends in the ClientRequestException handler,
        // not the ServerResponseException one.
        if (response.status.value !in 200..299) {
            val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw ClientRequestException(response, errorText)
        }
        val body: ApiResponse<Unit> = appJson.decodeFromString(
            ApiResponse.serializer(Unit.serializer()),
            response.bodyAsText(),
        )
        when {
            // Unlike order creation, a success with null or absent data is still Success, because
            // the payload is Unit.
            body.isSuccess -> Result.Success(body.data ?: Unit)
            else -> Result.Error(body.message.ifBlank { "Something went wrong" }, errorCode = body.errorCode)
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // This must stay the first catch so cancellation is not turned into an error Result.
        throw e
    } catch (e: ClientRequestException) {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // This uses the same extraction as createSettlementOrder: the quoted text after Text:
            // is taken, and the response is read only when that text is empty.
            val errorText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty {
                e.response.bodyAsText()
            }
            val rawJson = appJson.decodeFromString(JsonObject.serializer(), errorText)
            message = (rawJson["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (rawJson["errorCode"] as? JsonPrimitive)?.content
            val dataObj = rawJson["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            val sessionsArr = dataObj?.get("activeSessions") as? JsonArray
            activeSessions = sessionsArr?.let {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
            }
        } catch (ex: Exception) {
            // This is the fallback when the error body could not be parsed; errorCode and the
            // other fields keep whatever was parsed before the failure.
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        // The arguments are positional, so their order must match Result.Error's parameters:
        // message, code, errorCode, temporaryToken, activeSessions. This is the same order
        // used by name in createSettlementOrder.
        Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        Result.Error(message = "Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        // Transport failures reach this branch, as do decoding errors on the success path, such as
        // malformed JSON in a 2xx body; those get the generic unexpected-error message.
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        val msg = when (e) {
            is HttpRequestTimeoutException,
            is ConnectTimeoutException,
            is SocketTimeoutException -> "Request timed out. Please check your internet connection."

            is IOException -> "Network error. Please check your connection."
            is kotlinx.coroutines.CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(message = msg)
    }
}
