package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ReportExport
import com.welsalia.rensaren.data.model.ReportExportRequest
import com.welsalia.rensaren.util.Result

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class ReportsApi(val client: HttpClient, val base: String) {

    suspend fun export(id: String, format: String): Result<ReportExport> {
        return safeApiCall { client.post("$base/$id/exports") { contentType(ContentType.Application.Json); setBody(ReportExportRequest(format)) } }
    }

    /**
     * Inline and reified so that ApiResponse<T> can be decoded with the concrete T.
     */
    private suspend inline fun <reified T> safeApiCall(block: () -> HttpResponse): Result<T> {
        return try {
            val response = block()
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<T>>(body)

                if (apiResponse.isSuccess) {
                    // A successful response with null data still counts as success, with Unit as
                    // the value.
                    apiResponse.data?.let { Result.Success(it) }
                        ?: Result.Success(Unit as T)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // An unreadable error body becomes empty text, so the throw still happens.
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                // Every non-2xx status, 5xx included, is thrown here so the ClientRequestException
                // branch below handles it with its real status code.
                throw ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of turning into a
            // Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Use the body text embedded in the exception message, falling back to
                // reading the response body held by the exception.
                val bodyText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }

                // The body must be a JSON object; plain text or an array throws into the
                // status-based fallback below.
                val errorJson = appJson.decodeFromString<JsonObject>(bodyText)

                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

                val dataObj = errorJson["data"] as? JsonObject
                // temporaryToken and activeSessions are read only from a "data" object; if it is
                // absent, both stay null.
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (ex: Exception) {
                // Only the message is replaced here; errorCode or temporaryToken may already be
                // set if decoding failed partway.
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
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // Always reports code 500, whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            io.github.aakira.napier.Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeouts are checked before IOException because SocketTimeoutException is an
            // IOException.
            val message = when {
                e is io.ktor.client.network.sockets.ConnectTimeoutException ||
                        e is java.net.SocketTimeoutException ||
                        e is io.ktor.client.plugins.HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is java.io.IOException -> "Network error. Please check your connection."
                e is java.util.concurrent.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }
}
