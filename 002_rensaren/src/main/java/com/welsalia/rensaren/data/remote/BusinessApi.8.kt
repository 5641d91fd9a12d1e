/*
 * Fetches a single bill with the injected Ktor client and turns every outcome into a Result rather
 * than an exception, except cancellation. A non-2xx status is rethrown as ClientRequestException
 * so that one catch branch decodes the error body into message, errorCode, temporaryToken and
 * activeSessions, with fixed text per status when that fails. Server exceptions and network or
 * timeout failures map to fixed messages.
 */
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi (private val client: HttpClient) {
    /**
     * Fetches one bill and turns the HTTP response or any failure into a Result.
     */
    suspend fun getBill(billId: String): Result<BillModel> {
        return try {
            val response = client.get("https://api.shop.example/api/v1/business/bills/$billId")

            // Every non-2xx status, 5xx included, is raised as ClientRequestException here, so the
            // catch below handles it with its real status code.
            if (response.status.value !in 200..299) {
                // Reading the body can fail too; an empty string keeps that from hiding the
                // status.
                val errorBody = try { response.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(response, errorBody)
            }

            val bodyText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<BillModel>>(bodyText)

            // A 2xx reply can still carry a failure in its envelope; a blank message then gets
            // generic text and the envelope's errorCode is kept.
            if (apiResponse.isSuccess()) {
                Result.Success(apiResponse.data ?: Unit as BillModel)
            } else {
                Result.Error(
                    apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The body is cut from the exception text between `Text: "` and the last quote.
                // substringAfter and substringBeforeLast return the whole string when their marker
                // is missing, so a message without the marker goes to the decoder whole; only an
                // empty result reads the response body instead.
                val bodyText = e.message.orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }

                val errorResponse = appJson.decodeFromString<JsonObject>(bodyText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content

                // temporaryToken and activeSessions come only from a nested data object; without
                // it both stay null.
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content

                activeSessions = (data?.get("activeSessions") as? JsonArray)
                    ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }

            } catch (_: Exception) {
                // A parse failure replaces only the message; errorCode or temporaryToken read
                // before the failure keep their values.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            // code carries the HTTP status, such as 404, next to the parsed fields.
            Result.Error(
                message = message,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // Every ServerResponseException is reported with code 500, whatever its actual status.
            Result.Error("Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // SocketTimeoutException is an IOException, so the timeout cases come first to get
            // their own text; CancellationException is rethrown rather than wrapped.
            val message = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> throw e
                else -> "An unexpected error occurred. Please try again."
            }
            // Failures here carry no status code or errorCode.
            Result.Error(message)
        }
    }
}
