package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.UserModel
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

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AuthApi(private val client: HttpClient) {

    /**
     * Get current user profile.
     * GET /api/v1/auth/profile
     */
    suspend fun getProfile(): Result<UserModel> {
        return try {
            val httpResponse = client.get("https://backend.example/api/v1/auth/profile")

            // Any status outside 2xx, 5xx included, is rethrown at the bottom so the
            // ClientRequestException branch parses the error body.
            if (httpResponse.status.value in 200..299) {
                val rawBody = httpResponse.bodyAsText()
                val response = appJson.decodeFromString<ApiResponse<UserModel>>(rawBody)
                if (response.isSuccess) {
                    Result.Success(response.data ?: Unit as UserModel)
                } else {
                    Result.Error(response.message.ifBlank { "Something went wrong" }, errorCode = response.errorCode)
                }
            } else {
                // A failed body read falls back to an empty string so the rethrow still happens.
                val rawBody = try { httpResponse.bodyAsText() } catch (e: Exception) { "" }
                throw ClientRequestException(httpResponse, rawBody)
            }
        } catch (e: ClientRequestException) {
            val status = e.response.status.value
            var message = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            // If any parsing step throws, the message becomes a status-based text, but an
            // errorCode or tempToken already read is kept.
            try {
                // Prefer the body text embedded in the exception message, else read the response again
                val rawText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val jsonElement = appJson.decodeFromString<JsonObject>(rawText)
                // A missing or non-primitive "message" keeps the default text.
                message = (jsonElement["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (jsonElement["errorCode"] as? JsonPrimitive)?.content
                val dataObj = jsonElement["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val sessionsEl = dataObj?.get("activeSessions")
                // activeSessions stays null unless data.activeSessions is a JSON array.
                if (sessionsEl is JsonArray) {
                    activeSessions = appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()), sessionsEl
                    )
                }
            } catch (_: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, status, errorCode, tempToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Every ServerResponseException is reported as 500, whatever the actual status.
            Result.Error(
                message = "Server error. Please try again later.",
                responseCode = 500
            )
        } catch (e: Exception) {
            // This catch must stay last, because the branches above catch Exception subclasses.
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            val errorMessage = when {
                // Timeout types are tested before IOException, since SocketTimeoutException is
                // itself an IOException and would otherwise get the generic network message.
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException ->
                    "Network error. Please check your connection."
                e is CancellationException ->
                    "Request was cancelled."
                else ->
                    "An unexpected error occurred. Please try again."
            }

            Result.Error(errorMessage)
        }
    }
}
