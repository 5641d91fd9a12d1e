/*
 * Fetches up to 50 demand items from the business demand endpoint and wraps the outcome in a
 * Result. A 2xx body is decoded as an ApiResponse envelope, and its own success flag picks Success
 * or Error. Any other status is rethrown as ClientRequestException, so a single handler can read
 * the API error JSON before falling back to a status-based message. Timeouts, I/O faults and other
 * exceptions become generic messages, while cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DemandItemModel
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

import kotlin.text.substringAfter
import kotlin.text.substringBeforeLast

// Business endpoints: listDemand loads the business demand list, turning the
// HTTP response or any failure into a Result.
class BusinessApi(private val client: HttpClient) {

    suspend fun listDemand(): Result<List<DemandItemModel>> {
        return try {
            val response: HttpResponse = client.get("https://shop-api.example/api/v1/business/demand") {
                parameter("limit", 50)
            }

            // Only statuses 200 through 299 are decoded as the envelope; every other status,
            // including 5xx, takes the throw path below.
            if (response.status.value in 200..299) {
                val wrapped = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(DemandItemModel.serializer())),
                    response.bodyAsText()
                )
                // A 2xx status is not enough on its own, because the envelope's success flag can
                // still report a failure. On success, a null data field yields an empty list.
                if (wrapped.isSuccess) {
                    Result.Success(wrapped.data ?: emptyList())
                } else {
                    Result.Error(wrapped.message.ifBlank { "Something went wrong" }, errorCode = wrapped.errorCode)
                }
            } else {
                // Reading the body can itself fail, so an empty string is used in that case and
                // the exception can still be built.
                val errorBody = try { response.bodyAsText() } catch (ignored: Exception) { "" }
                throw ClientRequestException(response, errorBody)
            }
        } catch (e: ClientRequestException) {
            // Try to parse the error response body as API error JSON
            val errorBody = try {
                // Takes the text between `Text: "` and the final quote of the exception message.
                // If that marker is absent, the whole message is kept. The response body is read
                // again only when the extracted text is empty.
                val rawText = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"")
                rawText.ifEmpty { e.response.bodyAsText() }
            } catch (ignored: Exception) { null }
            // These are declared outside the parse so that an errorCode or token read before a
            // later decode failure still reaches the generic Error at the end.
            var apiErrorCode: String? = null
            var apiToken: String? = null

            if (errorBody != null) {
                try {
                    val errJson = appJson.decodeFromString(JsonObject.serializer(), errorBody)
                    val apiMessage = (errJson["message"] as? JsonPrimitive)?.content ?: "Request failed"
                    apiErrorCode = (errJson["errorCode"] as? JsonPrimitive)?.content
                    val dataObj = errJson["data"] as? JsonObject
                    apiToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                    val sessionsArr = dataObj?.get("activeSessions") as? JsonArray
                    val apiSessions = sessionsArr?.let {
                        appJson.decodeFromJsonElement(
                            ListSerializer(ActiveSession.serializer()), it
                        )
                    }
                    return Result.Error(
                        apiMessage,
                        e.response.status.value,
                        apiErrorCode,
                        apiToken,
                        apiSessions
                    )
                } catch (ignored: Exception) { /* fall through to generic message, keeping fields already read */ }
            }

            // Example: a 429 whose body is not valid JSON gives "Too many requests. Please try
            // again later.", and a 500 gives "Request failed with status 500".
            val genericMessage = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
            Result.Error(genericMessage, e.response.status.value, apiErrorCode, apiToken, null)
        } catch (e: ServerResponseException) {
            // Reached only when the client call itself raises this exception, since non-2xx
            // statuses above become ClientRequestException. The status is reported as 500 whatever
            // the actual code.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Cancellation must propagate so that the calling coroutine stops instead of receiving
            // an Error result.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // Timeout types are checked before IOException because SocketTimeoutException is
            // itself an IOException and would otherwise get the network message.
            val message = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException ->
                    "Network error. Please check your connection."
                is CancellationException ->
                    "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = message)
        }
    }

}
