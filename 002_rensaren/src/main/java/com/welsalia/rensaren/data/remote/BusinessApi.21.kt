/*
 * Fetches the business day book for a start-to-end range over HTTP and turns each outcome into a
 * Result rather than throwing, except coroutine cancellation. A 2xx body is decoded as an
 * ApiResponse wrapping DayBookModel. Any other status is rethrown as ClientRequestException, so
 * one handler pulls message, errorCode, temporaryToken and activeSessions out of the JSON body.
 * Transport failures are logged through Napier and mapped to fixed user-facing texts.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(private val client: HttpClient) {

    suspend fun getDayBook(start: String, end: String): Result<DayBookModel> =
        try {
            // start and end are sent verbatim as query parameters; their format is not checked
            // here.
            val response: HttpResponse = client.get("https://api.store.example/api/v1/business/day-book") {
                parameter("start", start)
                parameter("end", end)
            }

            // Only 200..299 takes the decode path; 3xx, 4xx and 5xx statuses all reach the throw
            // below.
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val json = appJson
                val serializer =
                    ApiResponse.serializer(DayBookModel.serializer())
                val parsed =
                    json.decodeFromString(serializer, responseText)

                // A 2xx envelope whose isSuccess is false still becomes Result.Error, and a blank
                // server message is replaced by the generic text.
                if (parsed.isSuccess) {
                    Result.Success(parsed.data ?: Unit as DayBookModel)
                } else {
                    Result.Error(
                        message = parsed.message.ifBlank { "Something went wrong" },
                        errorCode = parsed.errorCode
                    )
                }
            } else {
                // If reading the body fails, the exception carries empty text, so the handler
                // below gets no embedded body and reads e.response directly instead.
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // This routes every non-2xx status, 5xx included, into the ClientRequestException
                // handler rather than the ServerResponseException one.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            // The response body is embedded in the exception message after "Text: \""
            val errorBody = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }

            // For example, a message ending Text: "{"message":"Bad"}" yields {"message":"Bad"}.
            // Without that marker, substringAfter keeps the whole message, which then normally
            // fails to parse and lands in the status fallback.
            try {
                val jsonBody = errorBody ?: e.response.bodyAsText()

                val json = appJson
                val rootObject =
                    json.decodeFromString(JsonObject.serializer(), jsonBody)

                errorMessage = rootObject["message"]?.let {
                    (it as? JsonPrimitive)?.content
                } ?: errorMessage

                errorCode = rootObject["errorCode"]?.let { (it as? JsonPrimitive)?.content }

                val dataObject = rootObject["data"] as? JsonObject
                temporaryToken =
                    dataObject?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }

                activeSessions =
                    dataObject?.get("activeSessions")?.let { element ->
                        val arrayElement = element as? JsonArray

                        // A data.activeSessions that is not an array gives null. An array whose
                        // items don't match ActiveSession throws and triggers the fallback below.
                        arrayElement?.let {
                            json.decodeFromJsonElement(
                                ListSerializer(ActiveSession.serializer()),
                                it
                            )
                        }
                    }
            } catch (ex: Exception) {
                // On any parse failure, the message is chosen by status; for example, 429 gives
                // the retry-later text. An errorCode or token already read keeps its value.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // code carries the actual HTTP status, even when the body parsed cleanly.
            Result.Error(
                message = errorMessage,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // This branch reports 500 whatever the actual status of the exception's response.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into an
            // error result.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout types are tested before IOException because SocketTimeoutException is
            // itself an IOException and would otherwise get the network text.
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
