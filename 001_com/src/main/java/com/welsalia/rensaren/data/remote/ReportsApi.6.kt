package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ReportExport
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

class ReportsApi(
    private val client: HttpClient,
    private val base: String
) {
    /**
     * Fetches the status of a report export job and maps the HTTP outcome, or any
     * failure, into a [Result].
     */
    suspend fun exportStatus(id: String, workId: String): Result<ReportExport> {
        return try {
            val response = client.get("$base/$id/exports/$workId")
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                // A malformed 2xx body throws a serialization error, which is not an IOException,
                // so it ends as the unexpected-error message.
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ReportExport.serializer()),
                    responseText
                )
                // A 2xx reply with isSuccess false is still an Error. A blank server message falls
                // back to the generic text.
                if (apiResponse.isSuccess) {
                    val data = apiResponse.data
                    if (data != null) Result.Success(data) else Result.Success(Unit as ReportExport)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // Non-2xx responses go through the client-error handling below
                val responseText = try {
                    // A failed body read becomes empty text, so the status is still reported.
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Every non-2xx status, 5xx included, is wrapped here as ClientRequestException,
                // so all of them are handled by clientErrorResult.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation reaches the caller instead of becoming an error
            // Result. This catch must stay ahead of the generic Exception catch.
            throw e
        } catch (e: ClientRequestException) {
            clientErrorResult(e)
        } catch (e: ServerResponseException) {
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeout types are tested before IOException because they are IOException subtypes
            // and would otherwise get the network message.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = friendlyMessage)
        }
    }

    /**
     * Extract error message from ClientRequestException.
     * The response body is expected to be JSON like:
     * { "message": "Error message here", "errorCode": "ERROR_CODE" }
     */
    private suspend fun clientErrorResult(e: ClientRequestException): Result<ReportExport> {
        val status = e.response.status.value
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        try {
            // Try to extract the response body from the exception message
            // Ktor includes response body in the exception message in format: "Client request(...) invalid: 400 Bad Request. Text: \"{...}\""
            // Falls back to reading the response body when nothing is left
            val json = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()

            // A non-JSON or empty body throws here, so the status-based message below is used.
            val errorBody = appJson.decodeFromString(JsonObject.serializer(), json)

            // Extract message from response
            errorBody["message"]?.let {
                // JSON objects and arrays are ignored and keep the default. A JSON null is a
                // JsonPrimitive, so its content "null" becomes the message.
                if (it is JsonPrimitive) {
                    message = it.content
                }
            }

            // Extract errorCode from response
            errorBody["errorCode"]?.let {
                if (it is JsonPrimitive) {
                    errorCode = it.content
                }
            }

            // Optional data block: temporaryToken and activeSessions; missing → null
            val data = errorBody["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            // If this decode throws, the catch replaces the message with status text, but any
            // errorCode and temporaryToken already read are kept.
            activeSessions = (data?.get("activeSessions") as? JsonArray)
                ?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }

        } catch (ex: Exception) {
            // If parsing fails, use status-based message
            message = when (status) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    }
}
