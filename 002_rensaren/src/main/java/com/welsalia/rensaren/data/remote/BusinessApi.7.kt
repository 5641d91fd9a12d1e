/*
 * Fetches a page of bills over HTTP and returns every outcome as a Result instead of throwing. Any
 * non-2xx status is rethrown as ClientRequestException, so one handler parses the error body for a
 * message, an errorCode and login data. Server and transport exceptions go to later handlers that
 * map them to fixed messages, while cancellation propagates to the caller.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(private val client: HttpClient) {

    // Sends the bill list request through the client field, decodes a successful
    // response or maps a failed one to a Result.Error, including the error details
    // and the friendly messages for network and timeout failures.
    suspend fun listBills(): Result<List<BillModel>> = try {
        val response: HttpResponse = client.get("https://api.example/api/v1/business/bills") {
            parameter("limit", 50)
        }
        // Any status outside 200..299, such as 302 or 503, becomes a ClientRequestException, so
        // these responses reach the first catch and keep their real status code.
        if (response.status.value !in 200..299) {
            // Reading the body can fail too; in that case an empty text goes into the exception.
            val rawBody = try { response.bodyAsText() } catch (_: Exception) { "" }
            throw ClientRequestException(response, rawBody)
        }
        val responseText = response.bodyAsText()
        val apiResponse = appJson.decodeFromString(
            ApiResponse.serializer(ListSerializer(BillModel.serializer())), responseText
        )
        if (apiResponse.isSuccess) {
            // A success flag with null data yields an empty list rather than an error.
            Result.Success(apiResponse.data ?: emptyList())
        } else {
            // A blank server message such as "  " is replaced by the generic text, and errorCode
            // passes through unchanged.
            Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
        }
    } catch (e: ClientRequestException) {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // Prefer the body text embedded in the exception message; read the response otherwise
            val bodyText = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .ifEmpty {
                    e.response.bodyAsText()
                }
            // If the marker is absent, substringAfter returns the whole message, so the full
            // exception text is parsed; any decode failure falls to the status-based messages
            // below.
            val json = appJson.decodeFromString(JsonObject.serializer(), bodyText)
            message = (json["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (json["errorCode"] as? JsonPrimitive)?.content
            // temporaryToken and activeSessions are read only from a nested data object; without
            // one, both stay null.
            val data = json["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (data?.get("activeSessions") as? JsonArray)
                ?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }
        } catch (_: Exception) {
            // Reached on any parse or decode failure, for example 403 gives "Access denied.".
            // Fields assigned before the failure, such as errorCode, keep their values.
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions,
        )
    } catch (e: ServerResponseException) {
        // The fixed code 500 is reported whatever the actual server status was.
        Result.Error("Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        // Cancellation is rethrown before logging, so the caller's coroutine stops instead of
        // receiving an error Result.
        if (e is CancellationException) throw e
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // Timeout types are checked before IOException because SocketTimeoutException is an
        // IOException subclass and would otherwise get the network message.
        val message = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(message)
    }

}
