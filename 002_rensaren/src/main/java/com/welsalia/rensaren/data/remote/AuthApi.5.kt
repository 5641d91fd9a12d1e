package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ResetPasswordRequest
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class AuthApi(private val client: HttpClient) {

    /**
     * Reset password.
     *
     * @param request The reset password request
     * @return Success if password was reset, Error with appropriate message
     */
    suspend fun resetPassword(request: ResetPasswordRequest): Result<Unit> {
        return try {
            val response = client.post("https://api.example/api/v1/auth/reset-password") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<Unit>>(responseText)

                if (apiResponse.isSuccess()) {
                    // A success reply with no data still counts as success.
                    Result.Success(apiResponse.data ?: Unit)
                } else {
                    // A blank server message is replaced so the caller always has text to show.
                    Result.Error(
                        message = apiResponse.message.takeIf { it.isNotBlank() } ?: "Something went wrong",
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // A non-2xx status, including 5xx, is rethrown as ClientRequestException so one
                // catch parses every error body; an unreadable body becomes "".
                val responseText = try { response.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(response, responseText)
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Prefer the response text embedded in the exception message, else read the body
                val errorBody = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                val errorResponse = appJson.decodeFromString<JsonObject>(errorBody)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // Parsing can fail after some fields are set, for example when activeSessions has
                // the wrong shape. The status-based text then replaces any server message, while
                // errorCode and temporaryToken keep what was already read.
                message = when (val status = e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $status"
                }
            }

            // code carries the real HTTP status, such as 401 or 429, so callers can tell these
            // cases apart.
            Result.Error(message = message, code = e.response.status.value, errorCode = errorCode, temporaryToken = temporaryToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            // Every ServerResponseException is reported as 500, whatever its actual status.
            Result.Error("Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val message = when {
                // SocketTimeoutException is an IOException, so the timeout check must come before
                // the IOException case or it would never match.
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }
}
