package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class BusinessApi(private val client: HttpClient) {

    suspend fun deleteLedgerEntry(
        customerId: String,
        entryId: String,
        expectedVersion: Int,
    ): Result<CustomerLedgerEntryModel> {
        return try {
            val response = client.delete("https://api.shop-backend.example/api/v1/business/customers/$customerId/ledger/$entryId") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("expectedVersion", expectedVersion) })
            }
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<CustomerLedgerEntryModel>>(responseText)
                if (apiResponse.isSuccess) {
                    apiResponse.data?.let { Result.Success(it) }
                        ?: Result.Success(Unit as CustomerLedgerEntryModel)
                } else {
                    // A blank server message is replaced with a generic one, and the server's
                    // errorCode is kept.
                    Result.Error(
                        apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode,
                    )
                }
            } else {
                // Non-2xx responses are rethrown so the error body is parsed below
                val responseText = try {
                    // If the body can't be read, the text is left empty, and the parsing below
                    // then falls back to reading the body again.
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                // Every non-2xx status, including 5xx, is thrown as ClientRequestException, so it
                // is handled by the first error branch.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. Otherwise the generic catch below
            // would turn it into a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The error body is taken from the exception message's `Text: "..."` part. If that
                // part is empty, the response body is read instead.
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // A value that is not a JSON array leaves activeSessions null instead of failing
                // the parse.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // These fixed messages are used only when the error body is missing or is not a
                // JSON object. In that case errorCode, temporaryToken and activeSessions stay
                // null.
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
            // This always reports status 500, whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout cases must come before IOException because SocketTimeoutException is an
            // IOException and would otherwise get the generic network message.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }
}
