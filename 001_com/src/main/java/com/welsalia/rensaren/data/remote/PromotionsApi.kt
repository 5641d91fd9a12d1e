/*
 * Fetches the promotion list over HTTP with Ktor and turns each outcome except cancellation into a
 * Result. A 2xx body is decoded as an ApiResponse envelope. Any other status is rethrown as
 * ClientRequestException, so a single handler parses the error JSON for message, errorCode, a
 * temporary token and active sessions. Server, timeout, I/O and other failures become fixed
 * Result.Error messages, while CancellationException is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.Promotion
import com.welsalia.rensaren.util.Constants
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

class PromotionsApi(private val client: HttpClient) {

    suspend fun list(): Result<List<Promotion>> {
        return try {
            val response = client.get("${Constants.API_V1}/promotions")
            val statusCode = response.status.value

            when (statusCode) {
                in 200..299 -> {
                    val body = response.bodyAsText()
                    val parsed = appJson.decodeFromString<ApiResponse<List<Promotion>>>(body)

                    if (parsed.isSuccess) {
                        // A successful envelope with null data yields an empty list rather than an
                        // error.
                        parsed.data?.let { Result.Success(it) }
                            ?: Result.Success(emptyList<Promotion>())
                    } else {
                        Result.Error(
                            message = parsed.message.ifBlank { "Something went wrong" },
                            errorCode = parsed.errorCode
                        )
                    }
                }
                else -> {
                    // If reading the error body fails, an empty string is used so the exception
                    // below is still thrown.
                    val errorBody = try {
                        response.bodyAsText()
                    } catch (_: Exception) {
                        ""
                    }
                    // Every non-2xx status, including 5xx, goes to the ClientRequestException
                    // handler with its real status code.
                    throw ClientRequestException(response, errorBody)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown first so that cancellation reaches the caller instead of being turned into
            // an error by the generic Exception catch.
            throw e
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The exception message carries the cached response text after `Text: "`
                val extractedText = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"")
                // Only an empty extraction reads the body again; if the marker is missing,
                // substringAfter returns the whole message, which then fails to parse and falls to
                // the status-based text.
                val body = if (extractedText.isNotEmpty()) extractedText else e.response.bodyAsText()

                // A parse failure at any later step keeps fields already assigned, such as
                // errorCode or temporaryToken, but replaces errorMessage with the status text
                // below.
                val jsonObject = appJson.decodeFromString<kotlinx.serialization.json.JsonObject>(body)
                errorMessage = (jsonObject["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObject["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content

                val dataObject = jsonObject["data"] as? kotlinx.serialization.json.JsonObject
                temporaryToken = (dataObject?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)?.content
                activeSessions = (dataObject?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let { arr ->
                    appJson.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()), arr)
                }
            } catch (_: Exception) {
                // For example, a 404 whose body is not a JSON object gives "Resource not found.".
                errorMessage = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    429 -> "Too many requests. Please try again later."
                    408 -> "Request timed out."
                    else -> "Request failed with status $statusCode"
                }
            }

            Result.Error(
                message = errorMessage,
                code = statusCode,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // The code is always reported as 500, whatever the actual 5xx status.
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", throwable = e, tag = "ApiClient")

            // The timeout types are matched before IOException because SocketTimeoutException is
            // itself an IOException and would otherwise get the generic network message.
            val message = when (e) {
                is HttpRequestTimeoutException, is SocketTimeoutException, is ConnectTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is CancellationException ->
                    "Request was cancelled."
                is IOException ->
                    "Network error. Please check your connection."
                else ->
                    "An unexpected error occurred. Please try again."
            }

            // No status code is set for these failures.
            Result.Error(message = message)
        }
    }
}
