package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.LedgerEntryEditRequest
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each call returns a Result; only cancellation escapes as an exception.
 */
class BusinessApi(private val client: HttpClient) {

    // ==================== LEDGER OPERATIONS ====================

    suspend fun updateLedgerEntry(
        customerId: String,
        entryId: String,
        request: LedgerEntryEditRequest
    ): Result<CustomerLedgerEntryModel> = safeCall {
        client.patch("https://ledger-service.example/api/v1/business/customers/$customerId/ledger/$entryId") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }
}

/**
 * Safe API call wrapper with consistent error handling
 */
private suspend inline fun <reified T> safeCall(
    crossinline block: suspend () -> HttpResponse
): Result<T> = try {
    val response = block()
    // Only 2xx bodies are decoded as an ApiResponse envelope.
    if (response.status.value in 200..299) {
        val responseText = response.bodyAsText()
        val apiResponse = appJson.decodeFromString<ApiResponse<T>>(responseText)
        if (apiResponse.isSuccess()) {
            // A successful reply without data is reported as Unit
            apiResponse.data?.let { Result.Success(it) } ?: Result.Success(Unit as T)
        } else {
            val msg = apiResponse.message
                .ifBlank { "Something went wrong" }

            Result.Error(
                message = msg,
                errorCode = apiResponse.errorCode
            )
        }
    } else {
        // Non-2xx replies are handled like client errors, with the body text when it can be read
        val responseText = try {
            response.bodyAsText()
        } catch (e: Exception) {
            ""
        }
        // Every non-2xx status, 5xx included, is routed to the ClientRequestException branch,
        // which parses the error body.
        throw ClientRequestException(response, responseText)
    }
} catch (e: CancellationException) {
    // Rethrown before the broader catches so coroutine cancellation propagates instead of becoming
    // a Result.Error.
    throw e
} catch (e: ClientRequestException) {
    val status = e.response.status.value
    var errorMessage = "Request failed"
    var errorCode: String? = null
    var temporaryToken: String? = null
    var activeSessions: List<ActiveSession>? = null
    try {
        // The exception message ends with the body as Text: "...", so the text between that marker
        // and the last quote is the body; if it comes out empty, the body is read again.
        val raw = e.message
        val textPart = raw
            .substringAfter("Text: \"")
            .substringBeforeLast("\"")
        val bodyText = textPart.takeIf { it.isNotEmpty() }
            ?: e.response.bodyAsText()

        val errorObj = appJson.decodeFromString<JsonObject>(bodyText)
        errorMessage = (errorObj["message"] as? JsonPrimitive)?.content ?: errorMessage
        errorCode = (errorObj["errorCode"] as? JsonPrimitive)?.content
        // temporaryToken and activeSessions are read from the nested data object and passed on in
        // the error result.
        val data = errorObj["data"] as? JsonObject
        temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
        activeSessions = (data?.get("activeSessions") as? JsonArray)?.let { arr ->
            appJson.decodeFromJsonElement(
                ListSerializer(ActiveSession.serializer()),
                arr
            )
        }
    } catch (parseError: Exception) {
        // A parse failure only replaces the message; an errorCode or temporaryToken read before
        // the failure is kept.
        errorMessage = when (status) {
            401 -> "Unauthorized. Please check your credentials."
            403 -> "Access denied."
            404 -> "Resource not found."
            408 -> "Request timed out."
            429 -> "Too many requests. Please try again later."
            else -> "Request failed with status $status"
        }
    }

    Result.Error(
        message = errorMessage,
        httpStatusCode = status,
        errorCode = errorCode,
        temporaryToken = temporaryToken,
        activeSessions = activeSessions
    )
} catch (e: ServerResponseException) {
    // Always reports 500, whatever status the server sent.
    Result.Error(
        message = "Server error. Please try again later.",
        httpStatusCode = 500
    )
} catch (e: Exception) {
    // Logged here because only network and unexpected failures reach this branch.
    Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
    val message = when (e) {
        is ConnectTimeoutException,
        is SocketTimeoutException,
        is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
        is IOException -> "Network error. Please check your connection."
        is CancellationException -> "Request was cancelled."
        else -> "An unexpected error occurred. Please try again."
    }
    Result.Error(
        message = message
    )
}
