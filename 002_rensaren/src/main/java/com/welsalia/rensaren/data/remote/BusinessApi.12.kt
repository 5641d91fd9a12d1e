/*
 * Posts a ledger entry for one customer as JSON and turns every outcome into a Result instead of
 * throwing, except coroutine cancellation, which is rethrown. A 2xx body is decoded as an
 * ApiResponse envelope. Any other status is rethrown as ClientRequestException so that a single
 * handler can parse the JSON error body or fall back to a message based on the status. Transport
 * failures are logged with Napier and mapped to generic messages.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.LedgerEntryRequest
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

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no state beyond the caller-supplied HttpClient, so each call is independent.
 */
class BusinessApi(@PublishedApi internal val client: HttpClient) {

    /**
     * Create a ledger entry for an existing customer.
     * POST /api/v1/business/customers/{customerId}/ledger
     */
    suspend fun createLedgerEntry(
        customerId: String,
        request: LedgerEntryRequest
    ): Result<CustomerLedgerEntryModel> {
        return try {
            val response = client.post("https://api.shop.example/api/v1/business/customers/$customerId/ledger") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Only 200 through 299 counts as transport success; every other status, 5xx included,
            // goes to the else branch.
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(CustomerLedgerEntryModel.serializer()),
                    responseText
                )
                // The envelope's own isSuccess flag can still report failure on a 2xx response.
                if (apiResponse.isSuccess) {
                    val data = apiResponse.data
                    if (data != null) Result.Success(data) else Result.Success(Unit as CustomerLedgerEntryModel)
                } else {
                    // A blank server message is replaced with the default; errorCode is passed
                    // through unchanged, even when null.
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                val responseText = try { response.bodyAsText() } catch (ignored: Exception) { "" }
                // Throwing here lets the ClientRequestException handler below parse the body. A
                // 500 raised here is handled there too, not by the ServerResponseException branch.
                throw ClientRequestException(response, responseText)
            }
        } catch (exception: ClientRequestException) {
            // Takes the text between Text: " and the last quote in the exception message. If that
            // marker is absent, substringAfter returns the whole message. If the result is empty,
            // the body is read again, and a read failure gives null, which skips JSON parsing.
            val responseText = exception.message.substringAfter("Text: \"").substringBeforeLast("\"")
                .ifEmpty { try { exception.response.bodyAsText() } catch (ignored: Exception) { null } }

            // Values parsed before a parsing failure are kept for the generic error below
            var errorCode: String? = null
            var temporaryToken: String? = null
            if (responseText != null) {
                try {
                    val errorJson = appJson.decodeFromString(
                        JsonObject.serializer(),
                        responseText
                    )
                    // A missing or non-primitive message field defaults to Request failed.
                    val message = (errorJson["message"] as? JsonPrimitive)?.content
                        ?: "Request failed"
                    errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content
                    val errorData = errorJson["data"] as? JsonObject
                    temporaryToken = (errorData?.get("temporaryToken") as? JsonPrimitive)?.content
                    val rawSessions = errorData?.get("activeSessions") as? JsonArray
                    val activeSessions = rawSessions?.let {
                        appJson.decodeFromJsonElement(
                            ListSerializer(ActiveSession.serializer()), it
                        )
                    }
                    // This return exits the whole function, so a fully parsed error body never
                    // reaches the status-based messages below.
                    return Result.Error(message, exception.response.status.value, errorCode, temporaryToken, activeSessions)
                } catch (ignored: Exception) {
                    // fall through to generic message
                }
            }

            // For example, a 404 with a non-JSON body yields Resource not found. with status 404
            // and a null errorCode.
            val errorMessage = when (exception.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${exception.response.status.value}"
            }
            Result.Error(errorMessage, exception.response.status.value, errorCode, temporaryToken, null)
        } catch (exception: ServerResponseException) {
            // Reports 500 whatever the actual 5xx status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (exception: CancellationException) {
            // Must come before the catch-all so that cancellation, including the kotlinx
            // CancellationException alias on the JVM, keeps propagating.
            throw exception
        } catch (exception: Exception) {
            Napier.e("API Error: ${exception.message}", exception, "ApiClient")
            // Coroutine cancellation is rethrown by the catch above and does not reach this one.
            val errorMessage = when (exception) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Only a message is given here; no status or error code is set.
            Result.Error(errorMessage)
        }
    }

}
