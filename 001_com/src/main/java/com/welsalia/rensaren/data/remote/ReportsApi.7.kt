package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class ReportsApi(
    private val client: HttpClient,
    private val base: String
) {
    /**
     * Inline and reified so the serializer for ApiResponse<T> is resolved for the concrete T at
     * each call site.
     */
    private suspend inline fun <reified T> safeRequest(
        crossinline block: suspend () -> HttpResponse
    ): Result<T> {
        return try {
            val response: HttpResponse = block()

            if (response.status.value in 200..299) {
                val bodyText = response.bodyAsText()

                val apiResponse =
                    appJson.decodeFromString<ApiResponse<T>>(bodyText)

                if (apiResponse.isSuccess) {
                    val data = apiResponse.data
                    if (data != null) {
                        Result.Success(data)
                    } else {
                        // No data in the response: report success with Unit
                        @Suppress("UNCHECKED_CAST")
                        Result.Success(Unit as T)
                    }
                } else {
                    // A blank server message falls back to the generic text.
                    Result.Error(
                        message = apiResponse.message.takeIf { it.isNotBlank() }
                            ?: "Something went wrong",
                        errorCode = apiResponse.errorCode
                    )
                }

            } else {

                // A body that cannot be read becomes an empty string so the exception can still be
                // built.
                val text = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }

                // Every non-2xx status, including 5xx, is thrown as ClientRequestException, so it
                // is handled by the branch below.
                throw ClientRequestException(response, text)
            }

        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation propagates instead of
            // turning into a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            // For API errors (401, 403, 404, etc.), try to parse the error message from response body
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var token: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Try to extract JSON from error message first (Ktor includes body text in message)
                val bodyText = e.message.let { msg ->
                    // Ktor error messages often contain "Text: {\"message\":\"...\"}\""
                    val textMatch = msg.substringAfter("Text: \"").substringBeforeLast("\"")
                    if (textMatch.isNotEmpty()) textMatch else e.response.bodyAsText()
                }

                // Parse the body as a JSON object
                val jsonObj = appJson.decodeFromString<JsonObject>(bodyText)
                errorMessage = (jsonObj["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObj["errorCode"] as? JsonPrimitive)?.content
                val dataObj = jsonObj["data"] as? JsonObject
                // Token is read from data.temporaryToken; it stays null when the API does not provide one
                token = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val activeSessionsJson =
                    dataObj?.get("activeSessions") as? JsonArray

                activeSessions = activeSessionsJson?.let {
                    appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        it
                    )
                }
            } catch (parseException: Exception) {
                // If parsing fails, use status code based message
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
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = token,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // Reports 500 whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Log the actual error for debugging
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            // Timeout types are checked before IOException because SocketTimeoutException and
            // ConnectTimeoutException are IOException subclasses and would otherwise get the
            // network message.
            val message = when (e) {
                is HttpRequestTimeoutException,
                is SocketTimeoutException,
                is ConnectTimeoutException -> {
                    "Request timed out. Please check your internet connection."
                }

                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            Result.Error(message)
        }
    }


    suspend fun cancel(id: String, workId: String?): Result<Map<String, Boolean>> =
        safeRequest {
            // With id "r1" and workId "w9" this is "$base/r1/exports/w9"; with a null workId it is
            // "$base/r1".
            client.request("$base/$id${workId?.let { "/exports/$it" } ?: ""}") {
                method = HttpMethod.Delete
            }
        }
}
