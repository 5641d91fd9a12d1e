package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportIdentifier
import com.welsalia.rensaren.data.model.applicable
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
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class ReportsApi(
    private val client: HttpClient,
    private val base: String,
) {

    /**
     * Posts the applicable filters to the reports endpoint and returns the
     * identifier of the created report.
     */
    suspend fun create(filters: ReportFilters): Result<ReportIdentifier> {
        val url = base

        return try {
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(filters.applicable())
            }

            // Only 2xx responses are decoded as an ApiResponse envelope.
            if (response.status.value in 200..299) {
                val text = response.bodyAsText()
                val parsed = AppJson.decodeFromString(
                    ApiResponse.serializer(ReportIdentifier.serializer()),
                    text,
                )
                if (parsed.isSuccess) {
                    // A success envelope without data falls back to Unit
                    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                    Result.Success(parsed.data ?: (Unit as ReportIdentifier))
                } else {
                    // A blank server message becomes the generic text.
                    Result.Error(
                        message = parsed.message.ifBlank { "Something went wrong" },
                        errorCode = parsed.errorCode,
                    )
                }
            } else {
                // If the error body cannot be read, an empty string is used so the exception can
                // still be built.
                val errorBody = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // Every non-2xx status, 5xx included, is rethrown as a ClientRequestException so
                // that handleApiException can parse its body. The ServerResponseException branch
                // is reached only if the client itself throws one.
                throw ClientRequestException(response, errorBody)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into a
            // Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            handleApiException(e)
        } catch (e: ServerResponseException) {
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500,
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val errorMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException,
                -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = errorMessage)
        }
    }
    private suspend fun handleApiException(e: ClientRequestException): Result.Error {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        try {
            // The body is taken from between `Text: "` and the last quote in the exception
            // message. If that is empty, the response body is read again.
            val jsonStr = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()

            // Any failure from here on, including a malformed activeSessions array, lands in the
            // catch. The catch replaces the message with the status-based text, even if a server
            // message was already read.
            val errorJson = AppJson.decodeFromString<JsonObject>(jsonStr)
            message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

            val dataObj = errorJson["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (dataObj?.get("activeSessions")?.let { sessionsArray ->
                if (sessionsArray is JsonArray) {
                    AppJson.decodeFromJsonElement<List<ActiveSession>>(sessionsArray)
                } else null
            })
        } catch (ex: Exception) {
            // Fallback if we can't parse the error body
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        // The code is always the HTTP status. errorCode, temporaryToken and activeSessions stay
        // null unless the body parsed.
        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions,
        )
    }
}
