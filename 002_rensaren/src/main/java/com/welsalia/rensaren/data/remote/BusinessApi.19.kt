/*
 * Fetches the business expense list over HTTP and returns every outcome as a Result instead of
 * throwing. A 2xx body is decoded as an ApiResponse envelope, and the envelope's own success flag
 * picks Success or Error. Any other status is rethrown as ClientRequestException so that one
 * handler parses the error JSON for message, errorCode, temporaryToken and activeSessions, with
 * status-based messages as the fallback. Transport failures become friendly messages, while
 * cancellation propagates.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(private val client: HttpClient) {

    suspend fun listExpenses(): Result<List<ExpenseModel>> = try {
        val response = client.get("https://api.example/api/v1/business/expenses") {
            // Only the limit parameter is sent, fixed at 50.
            parameter("limit", 50)
        }
        if (response.status.value in 200..299) {
            val body = response.bodyAsText()
            val envelope = appJson.decodeFromString<ApiResponse<List<ExpenseModel>>>(body)
            if (envelope.isSuccess) {
                // A successful envelope with null data yields an empty list rather than an error.
                Result.Success(envelope.data ?: emptyList())
            } else {
                // A blank server message is replaced so the caller always has text to show.
                Result.Error(
                    envelope.message.ifBlank { "Something went wrong" },
                    errorCode = envelope.errorCode
                )
            }
        } else {
            // If reading the body fails, an empty string is used so the rethrow below still
            // happens.
            val responseText = try {
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }
            // Every non-2xx status, 5xx included, lands in the ClientRequestException handler
            // below.
            throw ClientRequestException(response, responseText)
        }
    } catch (e: ClientRequestException) {
        // These defaults survive when the error body lacks the fields.
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // Prefer the body text embedded in the exception message, else read it from the response
            val responseText = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            // Decoding into a generic JsonObject accepts bodies that don't match the envelope
            // model.
            val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
            message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
            val dataObj = errorResponse["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            // Sessions are decoded only when the field is a JSON array; any other shape leaves
            // them null.
            activeSessions = dataObj?.get("activeSessions")?.let {
                if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
            }
        } catch (parseError: Exception) {
            // Example: a 429 with a non-JSON body ends with the "Too many requests" text. Fields
            // parsed before a failure, such as errorCode, keep their values.
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        // Reported with a fixed code of 500, whatever the actual status.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // Coroutine cancellation is rethrown above rather than returned as an error.
        val friendlyMessage = when (e) {
            is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        // Only the message is passed here, with no status or error code.
        Result.Error(friendlyMessage)
    }
}
