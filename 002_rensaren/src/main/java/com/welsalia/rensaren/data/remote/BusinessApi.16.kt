/*
 * Sends a staff-creation POST to the business API and turns every outcome into a Result instead of
 * letting exceptions escape, except coroutine cancellation. A 2xx body is decoded as an
 * ApiResponse envelope whose own success flag picks Success or Error. Any other status is rethrown
 * as ClientRequestException carrying the body text, so one handler pulls message, errorCode,
 * temporaryToken and activeSessions out of the error JSON. Network and unexpected failures map to
 * fixed user-facing messages.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.StaffMemberModel
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The caller supplies the HttpClient, so serializing the request body for setBody depends on how
 * that client was configured.
 */
class BusinessApi(private val client: HttpClient) {

    // ==========================================
    // Staff Management
    // ==========================================

    /**
     * POST /api/v1/business/staff
     * Creates a new staff member for the business.
     */
    suspend fun createStaff(request: StaffRequest): Result<StaffMemberModel> {
        return try {
            val response: HttpResponse = client.post("https://api.store.example/api/v1/business/staff") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Only 2xx bodies are decoded as ApiResponse; anything else is rethrown as ClientRequestException
            if (response.status.value in 200..299) {
                val bodyString = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<StaffMemberModel>>(bodyString)
                // Even a 2xx response can become an Error here, because the envelope's isSuccess
                // decides; a blank server message falls back to the generic text.
                if (apiResponse.isSuccess()) {
                    Result.Success(apiResponse.data ?: Unit as StaffMemberModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // Every non-2xx status, including 5xx, is thrown here, so a 503 from this call is
                // handled by the ClientRequestException catch below and reported with status 503.
                throw ClientRequestException(
                    response,
                    try {
                        // The body read is guarded so that a failed read still throws the request
                        // exception, just with empty text.
                        response.bodyAsText()
                    } catch (ex: Exception) {
                        ""
                    }
                )
            }
        } catch (e: ClientRequestException) {
            // These defaults survive when the error JSON lacks the matching fields.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var sessions: List<ActiveSession>? = null

            try {
                // Takes the text after `Text: "` up to the last quote in the exception message; if
                // either marker is missing, that step keeps the whole string.
                val rawJson = e.message.orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")

                // The response is read again only when the extracted text is empty.
                val responseBody = rawJson.ifEmpty { e.response.bodyAsText() }

                val jsonElement = appJson.decodeFromString<JsonObject>(responseBody)
                message = (jsonElement["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (jsonElement["errorCode"] as? JsonPrimitive)?.content

                val dataObj = jsonElement["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // Sessions are decoded only when activeSessions is a JSON array; otherwise they
                // stay null.
                sessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                }
            } catch (parseEx: Exception) {
                // Any parse failure overwrites the message with a status-based one. For example,
                // an HTML body with status 404 yields "Resource not found."
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, sessions)
        } catch (e: ServerResponseException) {
            // This reports a fixed 500 whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine stops instead of receiving an
            // Error result.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val msg = when {
                // Timeout types are checked before IOException, so they keep their more specific
                // message.
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(msg)
        }
    }
}
