package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.VerifyOtpRequest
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

// Auth endpoints. verifyOtp posts the phone and code, turns the HTTP outcome into a
// Result, and maps each failure kind to an error message.
class AuthApi(private val client: HttpClient) {

    suspend fun verifyOtp(phone: String, otp: String): Result<Unit> {
        return try {
            val response = client.post("https://api.shop.example/api/v1/auth/verify-otp") {
                contentType(ContentType.Application.Json)
                setBody(VerifyOtpRequest(phone = phone, otp = otp))
            }
            val status = response.status.value
            // A 2xx reply can still report failure in its body, so isSuccess decides the outcome.
            if (status in 200..299) {
                val data = appJson.decodeFromString<ApiResponse<Unit>>(response.bodyAsText())
                // A missing data field still counts as success.
                if (data.isSuccess()) Result.Success(data.data ?: Unit)
                else Result.Error(
                    message = data.message.takeUnless { it.isBlank() } ?: "Something went wrong",
                    errorCode = data.errorCode
                )
            } else {
                // Try to read body for error message
                val bodyText = try { response.bodyAsText() } catch (e: Exception) { "" }
                // Every non-2xx status, 3xx and 5xx included, is rethrown here so that the
                // ClientRequestException handler below builds the error result.
                throw ClientRequestException(response, bodyText)
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var code: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            // The data object may carry a temporary token and active sessions, which the caller
            // receives with the error.
            try {
                // The error body is embedded in the exception message; fall back to reading the response
                val bodyText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                val errorObj = appJson.decodeFromString<JsonObject>(bodyText)
                message = (errorObj["message"] as? JsonPrimitive)?.content ?: message
                code = (errorObj["errorCode"] as? JsonPrimitive)?.content
                temporaryToken = (errorObj["data"] as? JsonObject)?.get("temporaryToken")
                    ?.let { (it as? JsonPrimitive)?.content }
                activeSessions = (errorObj["data"] as? JsonObject)?.get("activeSessions")
                    ?.let { it as? JsonArray }
                    ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
            } catch (ex: Exception) {
                // Any parse failure replaces the message with a status-based text, but a code,
                // token or session list already read before the failure is kept.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // The HTTP status value is passed through so callers can branch on it.
            Result.Error(message, e.response.status.value, code, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Reached only when the client itself throws; the reported status is always 500,
            // whatever the server sent.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // Cancellation is caught here too and returned as an error result rather than
            // rethrown.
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
