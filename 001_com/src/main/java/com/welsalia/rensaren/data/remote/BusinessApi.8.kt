package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillModel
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

    /**
     * Fetches one bill; every failure, apart from cancellation, comes back as Result.Error rather
     * than an exception.
     */
    suspend fun getBill(billId: String): Result<BillModel> {
        return try {
            val response = client.get("https://api.shop-backend.example/api/v1/business/bills/$billId")
            // Every non-2xx status, 5xx included, is rethrown as ClientRequestException so its
            // error body is parsed in one place below.
            if (response.status.value !in 200..299) {
                // An unreadable body becomes empty text so the status code still reaches the error
                // result.
                val text = try { response.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(response, text)
            }
            val text = response.bodyAsText()
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(BillModel.serializer()), text)
            if (apiResponse.isSuccess) {
                Result.Success(apiResponse.data ?: Unit as BillModel)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming an error result;
            // this catch must stay ahead of the generic one.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            val statusCode = e.response.status.value
            try {
                // Prefer the body text embedded in the exception message, else read the response body
                val text = e.message
                    .orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                // Any failure here, such as a non-JSON body or a bad activeSessions entry, swaps
                // in the status-based message, while fields already read keep their values.
                val json = appJson.decodeFromString<JsonObject>(text)
                message = (json["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                val data = json["data"] as? JsonObject
                // temporaryToken and activeSessions are read only from a "data" object and stay
                // null when it is absent.
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (data?.get("activeSessions") as? JsonArray)
                    ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
            } catch (_: Exception) {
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
                message,
                statusCode,
                errorCode,
                temporaryToken,
                activeSessions
            )
        } catch (e: ServerResponseException) {
            // Reports 500 whatever the actual server status was.
            Result.Error(
                "Server error. Please try again later.",
                500
            )
        } catch (e: Exception) {
            Napier.e(
                "API Error: ${e.message}",
                e,
                tag = "ApiClient"
            )
            // Timeouts are matched before IOException because SocketTimeoutException is itself an
            // IOException.
            Result.Error(
                message = when (e) {
                    is ConnectTimeoutException,
                    is SocketTimeoutException,
                    is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."

                    is IOException -> "Network error. Please check your connection."

                    is CancellationException -> "Request was cancelled."
                    else -> "An unexpected error occurred. Please try again."
                }
            )
        }
    }
}
