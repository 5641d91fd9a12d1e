/*
 * Wraps the subscription endpoints in suspend calls that return a Result instead of throwing. Each
 * public method passes a request lambda and a payload serializer to apiCall. apiCall sends the
 * request and decodes a 2xx body through decodeResult. Every other status becomes a
 * ClientRequestException, which clientFailure turns into a Result.Error carrying the message,
 * error code, temporary token and active sessions. verify and reconcile address an order by the id
 * placed in the path.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SubscriptionsApi(private val client: HttpClient) {
    /**
     * Every endpoint below is built from this prefix, so overview hits it directly and order calls
     * use its /orders subpaths.
     */
    private val base = "${Constants.API_V1}/subscriptions"

    suspend fun overview(): Result<SubscriptionOverview> = apiCall(SubscriptionOverview.serializer()) {
        client.get(base)
    }

    suspend fun create(kind: String, targetId: String, period: String, requestId: String): Result<SubscriptionOrder> =
        apiCall(SubscriptionOrder.serializer()) {
            client.post("$base/orders") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    // All four arguments go into the JSON body as string fields with exactly these
                    // keys.
                    put("kind", kind); put("targetId", targetId); put("period", period); put("requestId", requestId)
                })
            }
        }

    suspend fun verify(id: String, paymentId: String, signature: String): Result<SubscriptionOrder> =
        apiCall(SubscriptionOrder.serializer()) {
            client.post("$base/orders/$id/verify") {
                contentType(ContentType.Application.Json)
                // Only the payment id and signature are sent in the body; the order id travels in
                // the path.
                setBody(buildJsonObject { put("razorpayPaymentId", paymentId); put("razorpaySignature", signature) })
            }
        }

    suspend fun reconcile(id: String): Result<SubscriptionOrder> =
        apiCall(SubscriptionOrder.serializer()) { client.post("$base/orders/$id/reconcile") }

    private suspend fun <T> apiCall(
        dataSerializer: KSerializer<T>,
        send: suspend () -> HttpResponse
    ): Result<T> = try {
        val response = send()
        // Any status outside 200..299, including 5xx, is wrapped here as a ClientRequestException,
        // so it is handled by clientFailure with its real status code. The error body is read in a
        // nested try so that a failed read still yields an exception, with empty text.
        if (response.status.value in 200..299) decodeResult(response.bodyAsText(), dataSerializer)
        else throw ClientRequestException(
            response,
            try { response.bodyAsText() } catch (ignored: Exception) { "" }
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates to the caller instead of being reported as
        // a Result.Error.
        throw e
    } catch (e: ClientRequestException) {
        clientFailure(e)
    } catch (e: ServerResponseException) {
        // The code is fixed at 500 whatever the actual server status was.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // Timeouts are checked before the broader IOException case, so a SocketTimeoutException
        // gets the timeout message rather than the network one.
        val msg = when {
            e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                "Request timed out. Please check your internet connection."
            e is IOException -> "Network error. Please check your connection."
            e is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(msg)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> decodeResult(
        text: String,
        dataSerializer: KSerializer<T>
    ): Result<T> {
        val envelope = appJson.decodeFromString(ApiResponse.serializer(dataSerializer), text)
        // A null data field is replaced by Unit before the unchecked cast. A failed envelope with
        // a blank message falls back to a generic text and keeps its errorCode.
        return if (envelope.isSuccess) Result.Success((envelope.data ?: Unit) as T)
        else Result.Error(envelope.message.ifBlank { "Something went wrong" }, errorCode = envelope.errorCode)
    }

    private suspend fun clientFailure(e: ClientRequestException): Result.Error {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        // The error body is read from the exception text, falling back to the raw response body.
        val text = try {
            // Takes the text between the first Text: " marker and the last quote. If the marker is
            // absent, substringAfter returns the whole message, which then usually fails JSON
            // parsing below and falls back to the status table. A null message becomes empty and
            // triggers reading the response body instead.
            e.message?.substringAfter("Text: \"")?.substringBeforeLast("\"")
                .orEmpty().ifEmpty { e.response.bodyAsText() }
        } catch (ignored: Exception) {
            // A body that cannot be read leaves text null, which selects the status-code messages.
            null
        }
        if (text == null) {
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        } else {
            try {
                val obj = appJson.decodeFromString(JsonObject.serializer(), text)
                // A missing or non-primitive message keeps the default "Request failed".
                message = (obj["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (obj["errorCode"] as? JsonPrimitive)?.content
                val data = obj["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // Sessions are decoded only when data.activeSessions is a JSON array; otherwise
                // the field stays null.
                activeSessions = (data?.get("activeSessions") as? JsonArray)
                    ?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }
            } catch (ignored: Exception) {
                // Only the message is replaced here. errorCode or temporaryToken assigned before
                // the failure, for example when activeSessions cannot be decoded, are still
                // returned.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
        }
        // The real HTTP status is passed along with whatever fields were recovered.
        return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
    }
}
