package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.AuthData
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * API wrapper for authentication operations.
 */
class AuthApi(private val client: HttpClient) {

    private companion object {
        const val LOGIN_URL = "https://api.store.example/api/v1/auth/login"
    }

    /**
     * Login with phone number and password.
     * On failure, returns [Result.Error] with the server's message or a generic description.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun login(phone: String, password: String): Result<AuthData> {
        // These stay at their defaults in login and serve only as the starting values for
        // handleClientError.
        var errorMessage = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        return try {
            val response = client.post(LOGIN_URL) {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(phone = phone, password = password))
            }
            val statusCode = response.status.value

            when (statusCode) {
                in 200..299 -> {
                    val responseBody = response.bodyAsText()
                    val apiResponse = appJson.decodeFromString<ApiResponse<AuthData>>(responseBody)
                    if (apiResponse.isSuccess) {
                        // A successful response without data carries Unit in place of the payload
                        Result.Success<Any>(apiResponse.data ?: Unit) as Result<AuthData>
                    } else {
                        val errMsg = apiResponse.message.ifBlank { "Something went wrong" }
                        Result.Error(
                            message = errMsg,
                            errorCode = apiResponse.errorCode
                        )
                    }
                }

                else -> {
                    // A failed body read becomes an empty string so the exception can still be
                    // built.
                    val errorResponseText = try {
                        response.bodyAsText()
                    } catch (e: Exception) {
                        ""
                    }
                    // Every non-2xx status, 3xx and 5xx included, is rethrown as
                    // ClientRequestException, so all of them go through handleClientError rather
                    // than the ServerResponseException branch.
                    throw ClientRequestException(response, errorResponseText)
                }
            }
        } catch (e: ClientRequestException) {
            handleClientError(
                e = e,
                initialMessage = errorMessage,
                initialErrorCode = errorCode,
                initialTemporaryToken = temporaryToken,
                initialActiveSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // This reports 500 whatever the actual 5xx status was.
            Result.Error(
                message = "Server error. Please try again later.",
                statusCode = 500
            )
        } catch (e: Exception) {
            Napier.e(message = "API Error: ${e.message}", throwable = e, tag = "ApiClient")
            // The timeout types come before IOException because SocketTimeoutException and
            // ConnectTimeoutException are IOException subclasses and would otherwise get the
            // generic network message.
            val msg = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(
                message = msg
            )
        }
    }

    private suspend fun handleClientError(
        e: ClientRequestException,
        initialMessage: String,
        initialErrorCode: String?,
        initialTemporaryToken: String?,
        initialActiveSessions: List<ActiveSession>?
    ): Result<AuthData> {
        var errorMessage = initialMessage
        var errorCode = initialErrorCode
        var temporaryToken = initialTemporaryToken
        var activeSessions = initialActiveSessions
        return try {
            // Ktor embeds the response body in the exception message after 'Text: "'.
            // Use that first and read the response body only if nothing was extracted.
            val extractedText = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }

            val errorResponseText = extractedText
                ?: e.response.bodyAsText()   // fallback: read response body directly

            // A body that is not a JSON object throws here and falls through to the status-based
            // message.
            val errorResponse = appJson.decodeFromString<kotlinx.serialization.json.JsonObject>(errorResponseText)

            // Extract message
            errorMessage = (errorResponse["message"] as? kotlinx.serialization.json.JsonPrimitive)
                ?.content
                ?: errorMessage

            // Extract errorCode
            errorCode = (errorResponse["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)
                ?.content

            // Try to extract temporaryToken and activeSessions from data object
            val dataObject = errorResponse["data"] as? kotlinx.serialization.json.JsonObject
            temporaryToken = (dataObject?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)
                ?.content

            // Extract activeSessions
            val sessionsArray = dataObject?.get("activeSessions") as? JsonArray
            // A malformed session entry throws after message, errorCode and temporaryToken are
            // already set.
            activeSessions = sessionsArray?.let {
                appJson.decodeFromJsonElement<List<ActiveSession>>(it)
            }

            Result.Error(
                message = errorMessage,
                statusCode = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )

        } catch (parseException: Exception) {
            // Fields extracted before a parse failure still reach this result, but the extracted
            // message does not; it is always replaced by the status text.
            Result.Error(
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                },
                statusCode = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        }
    }

}
