package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(
    private val client: HttpClient,
) {

    /*
     * Loads the customers with outstanding balances. Non-2xx responses are turned into
     * ClientRequestException so their error body (message, errorCode, temporaryToken,
     * activeSessions) is parsed into Result.Error.
     */
    suspend fun listOutstandingCustomers(): Result<List<OutstandingCustomerModel>> =
        try {
            val response = client.get("https://api.storefront.example/api/v1/business/customers/outstanding")
            when (response.status.value) {
                in 200..299 -> {
                    val text = response.bodyAsText()
                    val parsed = appJson.decodeFromString(
                        ApiResponse.serializer(ListSerializer(OutstandingCustomerModel.serializer())),
                        text
                    )
                    if (parsed.isSuccess()) {
                        @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
                        Result.Success(parsed.data ?: (Unit as List<OutstandingCustomerModel>))
                    } else {
                        // A blank server message is replaced so the user always sees some text.
                        Result.Error(parsed.message.ifBlank { "Something went wrong" }, errorCode = parsed.errorCode)
                    }
                }
                else -> {
                    val responseText = try {
                        response.bodyAsText()
                    } catch (_: Exception) {
                        ""
                    }
                    // Every non-2xx status, 5xx included, is rethrown as ClientRequestException
                    // carrying the body text, so the handler below can parse its error fields.
                    throw ClientRequestException(response, responseText)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of becoming a
            // Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var msg = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The body is cut from between the first `Text: "` and the last quote of the
                // exception message. For example, a message ending in `Text: "{"message":"x"}"`
                // gives `{"message":"x"}`.
                val raw = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                // An empty extraction falls back to reading the response body directly.
                val bodyText = if (raw.isNotEmpty()) raw else e.response.bodyAsText()
                val root = appJson.decodeFromString(JsonObject.serializer(), bodyText)
                msg = (root["message"] as? JsonPrimitive)?.content ?: msg
                errorCode = (root["errorCode"] as? JsonPrimitive)?.content
                val dataObj = root["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val activeSessionsEl = dataObj?.get("activeSessions")
                // Only a JSON array is decoded, and any other shape leaves activeSessions null.
                activeSessions = if (activeSessionsEl is JsonArray) {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), activeSessionsEl)
                } else {
                    null
                }
            } catch (_: Exception) {
                // Any parse failure replaces msg with status-based text. Fields assigned before
                // the failure are kept, so a bad activeSessions array still leaves errorCode and
                // tempToken set.
                msg = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(
                message = msg,
                statusCode = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = tempToken,
                activeSessions = activeSessions,
            )
        } catch (e: ServerResponseException) {
            Result.Error(
                message = "Server error. Please try again later.",
                statusCode = 500
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // The timeout types are listed before IOException because SocketTimeoutException is an
            // IOException. Placed after it, they would get the generic network message.
            val msg = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = msg)
        }

}
