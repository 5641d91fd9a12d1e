package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Business endpoints. createBill posts a bill to the server and turns the reply, or any
 * failure, into a Result.
 */
class BusinessApi(private val client: HttpClient) {

    suspend fun createBill(request: BillRequest): Result<BillModel> {
        return try {
            val response = client.post("https://api.example/api/v1/business/bills") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val statusCode = response.status.value
            if (statusCode in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(ApiResponse.serializer(BillModel.serializer()), responseText)
                
                if (apiResponse.isSuccess()) {
                    Result.Success(apiResponse.data ?: Unit as BillModel)
                } else {
                    // A blank server message falls back to a generic text.
                    val message = if (apiResponse.message.isBlank()) "Something went wrong" else apiResponse.message
                    Result.Error(message = message, errorCode = apiResponse.errorCode)
                }
            } else {
                // If reading the body fails, an empty body is used.
                val responseText = try { response.bodyAsText() } catch (e: Exception) { "" }
                // Any non-2xx status, 5xx included, is rethrown as ClientRequestException so the
                // handler below parses its body.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of becoming a
            // Result.Error; this must come before the broader catches below.
            throw e
        } catch (e: ClientRequestException) {
            var message: String
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The exception message embeds the response body after `Text: "`
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                // Parsed as a plain JsonObject so any error shape is accepted; if this or any
                // later lookup throws, the status-based messages below apply.
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                
                // A non-primitive or missing message counts as absent.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: "Request failed"
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = data?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                activeSessions = data?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // Only message is replaced here; errorCode and temporaryToken keep any value set
                // before the failure.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            Result.Error(
                message = message,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // Always reported as 500, whatever the actual server status.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            // Timeout types are checked before IOException because they are IOException subclasses
            // and would otherwise get the generic network message.
            val userFriendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            Result.Error(userFriendlyMessage)
        }
    }
}
