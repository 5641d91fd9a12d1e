/*
 * Fetches a customer's ledger over HTTP and turns every outcome into a Result. getCustomerLedger
 * passes a GET request to the inline safeApiCall, which decodes a 2xx body as an ApiResponse
 * envelope. Non-2xx responses are routed into the ClientRequestException handler, which pulls the
 * message, error code, temporary token and active sessions out of the error JSON. Other failures
 * become a Result.Error with a fixed user-facing message, and cancellation propagates.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Keeps no state beyond the injected client, so calls are independent of each other.
 */
class BusinessApi(private val client: HttpClient) {

    /**
     * The reified T here is CustomerLedgerModel, so the envelope's data field is decoded into that
     * type.
     */
    suspend fun getCustomerLedger(customerId: String): Result<CustomerLedgerModel> = safeApiCall {
        client.get("https://api.shop-backend.example/api/v1/business/customers/$customerId/ledger")
    }

    // Runs the request and turns the HTTP outcome, or any failure, into a Result.
    // Non-2xx responses are rethrown as ClientRequestException so their error body gets parsed.
    private suspend inline fun <reified T> safeApiCall(block: suspend () -> HttpResponse): Result<T> {
        return try {
            val response = block()
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString<ApiResponse<T>>(response.bodyAsText())
                // A 2xx status can still carry isSuccess = false, which is reported as an error
                // with the envelope's message, or a default if that message is blank.
                if (apiResponse.isSuccess) {
                    // A null data field still yields Success, holding Unit instead of a decoded
                    // value.
                    apiResponse.data?.let { Result.Success(it) } ?: Result.Success(Unit as T)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // If the body cannot be read, empty text is passed on, and the handler below can
                // then fall back to the status-code messages.
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // The throw happens inside the try, so the ClientRequestException catch below
                // handles it.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var sessions: List<ActiveSession>? = null

            try {
                // For a message ending in Text: "{"message":"Bad"}", the slice keeps
                // {"message":"Bad"}. If the slice comes out empty, the body is read again.
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }

                // Text that is not a JSON object throws here and goes to the status-code fallback.
                val json = appJson.decodeFromString<JsonObject>(responseText)
                errorMessage = (json["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (json["errorCode"] as? JsonPrimitive)?.content

                // When data is missing or not an object, tempToken and sessions stay null.
                val dataObj = json["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                sessions = (dataObj?.get("activeSessions") as? JsonArray)
                    ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }

            } catch (ex: Exception) {
                // This replaces only errorMessage. If the sessions decode fails after errorCode
                // was parsed, that code is kept alongside the generic status text.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(
                message = errorMessage,
                statusCode = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = tempToken,
                activeSessions = sessions
            )
        } catch (e: ServerResponseException) {
            // Reports status 500 whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure is logged before it is mapped to a message.
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // On the JVM, coroutine cancellation is a java.util.concurrent.CancellationException.
            // It is rethrown by the branch above rather than returned as an error.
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
}
