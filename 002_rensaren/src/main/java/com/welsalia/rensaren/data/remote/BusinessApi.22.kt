/*
 * Fetches the business report summary with a Ktor client and returns a Result rather than letting
 * most failures escape. A non-2xx status is thrown as ClientRequestException and caught later in
 * the same method. That handler reads the error body's JSON for a message, an errorCode, a
 * temporaryToken and a list of active sessions. A 2xx body is decoded as an ApiResponse envelope,
 * and network, timeout and server failures become fixed user-facing messages.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BusinessReportModel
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

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.decodeFromString

class BusinessApi(private val client: HttpClient) {
    /**
     * GET /business/reports/summary
     */
    suspend fun getReport(): Result<BusinessReportModel> {
        try {
            val response = client.get("https://api.shop.example/api/v1/business/reports/summary")
            // This covers 5xx as well, so server statuses from this check also reach the
            // ClientRequestException handler, not the ServerResponseException one.
            if (response.status.value !in 200..299) {
                // Any non-2xx status is surfaced as a client error carrying the body text
                val responseText = try {
                    // A failed body read becomes an empty string, so the error path still throws
                    // ClientRequestException instead of an IO error.
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<BusinessReportModel>>(responseText)
            // A 2xx reply can still carry isSuccess false; that becomes Result.Error with the
            // server's message, or a generic text when the message is blank.
            return if (apiResponse.isSuccess) {
                if (apiResponse.data != null) {
                    Result.Success(apiResponse.data)
                } else {
                    Result.Success(Unit as BusinessReportModel)
                }
            } else {
                Result.Error(
                    apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            // Any failure to read or parse the error body falls through to the status-based
            // messages below, so the method still returns a Result.Error.
            try {
                // Prefer the body text embedded in the exception message, else read the response
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                // If the exception message lacks the Text: " marker, substringAfter returns the
                // whole message. That text is then parsed as JSON, and a parse failure leads to
                // the fallback.
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                // A missing or non-primitive message field keeps the default "Request failed".
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content ?: message } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                // Sessions are decoded only when the field is a JSON array; any other shape leaves
                // the value null.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // For example, a 429 whose body is not valid JSON gives "Too many requests. Please
                // try again later.", and an unlisted 418 gives "Request failed with status 418".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            // The HTTP status is passed on beside the parsed fields, so callers can branch on the
            // code or on the token and sessions.
            return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            return Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Cancellation is rethrown rather than turned into an error, so coroutine cancellation
            // still reaches the caller.
            if (e is CancellationException) throw e
            Napier.e("API Error: " + e.message, e, "ApiClient")
            // Timeout types are checked before IOException, so a SocketTimeoutException, which is
            // an IOException, gets the timeout message.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            return Result.Error(friendlyMessage)
        }
    }
}
