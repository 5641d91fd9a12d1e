/*
 * Fetches the customers with outstanding balances over HTTP and turns every outcome into a Result
 * instead of letting exceptions escape. A 2xx body is decoded as an ApiResponse envelope. Any
 * other status is rethrown as ClientRequestException, so one handler parses the error JSON for
 * message, errorCode, temporaryToken and activeSessions. Transport failures are logged and mapped
 * to fixed messages, while cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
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

class BusinessApi(private val client: HttpClient) {

    suspend fun listOutstandingCustomers(): Result<List<OutstandingCustomerModel>> {
        return try {
            val response = client.get("https://api.shop.example/api/v1/business/customers/outstanding")
            when (response.status.value) {
                in 200..299 -> {
                    val body: ApiResponse<List<OutstandingCustomerModel>> =
                        appJson.decodeFromString(response.bodyAsText())
                    // A 2xx reply can still report failure inside its envelope; null data on
                    // success becomes an empty list.
                    if (body.isSuccess) {
                        Result.Success(body.data ?: emptyList())
                    } else {
                        Result.Error(body.message.ifBlank { "Something went wrong" }, errorCode = body.errorCode)
                    }
                }
                else -> {
                    // If reading the body fails, an empty string is used so the throw below still
                    // happens.
                    val responseText = try {
                        response.bodyAsText()
                    } catch (bodyEx: Exception) {
                        ""
                    }
                    // Every non-2xx status, 5xx included, goes this way, so the handler below
                    // builds the error from the body.
                    throw ClientRequestException(response, responseText)
                }
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The error body comes from the exception text, or is read from the response when that is empty
                val body = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                // A non-JSON body or a malformed activeSessions array drops to the status messages
                // below, but fields assigned before the failure keep their parsed values.
                val errorBody = appJson.decodeFromString<JsonObject>(body)
                message = (errorBody["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorBody["errorCode"] as? JsonPrimitive)?.content
                val dataJson = errorBody["data"] as? JsonObject
                temporaryToken = (dataJson?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataJson?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (jsonEx: Exception) {
                // For example, a 429 with an HTML body gives "Too many requests. Please try again
                // later." and leaves errorCode null.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, statusCode = e.response.status.value, errorCode = errorCode, temporaryToken = temporaryToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", statusCode = 500)
        } catch (e: Exception) {
            // Rethrown before logging so that a cancelled coroutine stops instead of returning an
            // error.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val message = when {
                // Timeouts are tested before IOException because SocketTimeoutException is itself
                // an IOException and would otherwise get the network message.
                e is ConnectTimeoutException ||
                        e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."

                e is IOException ->
                    "Network error. Please check your connection."

                e is CancellationException ->
                    "Request was cancelled."

                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }
}
