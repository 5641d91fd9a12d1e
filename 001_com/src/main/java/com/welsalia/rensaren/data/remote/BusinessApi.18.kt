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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(
    private val client: HttpClient,
) {
    // Fetches a customer's ledger and maps every outcome (success, API error,
    // HTTP error, timeout, network failure) onto a Result.
    suspend fun getCustomerLedger(customerId: String): Result<CustomerLedgerModel> {
        return try {
            val response = client.get("https://api.shop.example/api/v1/business/customers/$customerId/ledger")
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<CustomerLedgerModel>>(body)
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as CustomerLedgerModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode,
                    )
                }
            } else {
                // If reading the body fails, an empty string is used so that the status is still
                // reported.
                val errorBody = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Every non-success status, 5xx included, is raised as ClientRequestException so
                // that it reaches the body-parsing handler below.
                throw ClientRequestException(response, errorBody)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into a
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The exception message embeds the response body as: Text: "<body>"
                val messageBody = e.message.orEmpty()
                // The body is taken between `Text: "` and the last quote, so inner quotes survive.
                // For example, `Text: "{"message":"x"}"` gives `{"message":"x"}`. If the marker is
                // absent, the whole message is kept and parsing below fails.
                val bodyMatch = messageBody.substringAfter("Text: \"").substringBeforeLast("\"")
                val bodyText = if (bodyMatch.isNotEmpty()) bodyMatch else e.response.bodyAsText()
                val errJson = appJson.decodeFromString<JsonObject>(bodyText)
                message = (errJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errJson["errorCode"] as? JsonPrimitive)?.content
                val data = errJson["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // A non-array activeSessions value yields null rather than an error.
                activeSessions = data?.get("activeSessions")?.let { element ->
                    when (element) {
                        is JsonArray -> appJson.decodeFromJsonElement<MutableList<ActiveSession>>(element)
                        else -> null
                    }
                }
            } catch (ex: Exception) {
                // Any parse failure replaces the message with a status-based one. This happens
                // even when `message` was already read, so a late failure discards the server's
                // text. Any errorCode or token set before the failure is kept.
                message = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }
            Result.Error(
                message = message,
                code = statusCode,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions,
            )
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // Timeout types are matched before IOException because the socket and connect timeouts
            // are IOException subclasses and would otherwise get the generic network message.
            val message = when (e) {
                is ConnectTimeoutException, is HttpRequestTimeoutException, is SocketTimeoutException -> {
                    "Request timed out. Please check your internet connection."
                }
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

}
