/*
 * Posts a bill request as JSON to a fixed business endpoint and turns the outcome into a Result
 * rather than letting it escape. A 2xx body is decoded as an ApiResponse envelope, and its
 * isSuccess flag picks Success or Error. Other statuses are rethrown as ClientRequestException, so
 * one handler pulls message, errorCode, temporaryToken and activeSessions out of the error JSON.
 * Server, network and other exceptions map to fixed user-facing messages, and cancellation is
 * rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.IOException
import java.util.concurrent.CancellationException

class BusinessApi(
    private val client: HttpClient
) {
    /**
     * Failures come back as Result.Error instead of being thrown; only cancellation and throwables
     * that are not Exceptions escape.
     */
    suspend fun createBill(request: BillRequest): Result<com.welsalia.rensaren.data.model.BillModel> {
        return try {
            val response: HttpResponse = client.post("https://api.shop-backend.example/api/v1/business/bills") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Only 2xx bodies are read as an envelope: a 201 takes this branch, while a 302 or 404
            // goes to the else branch.
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString<ApiResponse<com.welsalia.rensaren.data.model.BillModel>>(
                    response.bodyAsText()
                )
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as com.welsalia.rensaren.data.model.BillModel)
                } else {
                    // A 2xx reply whose isSuccess is false is still an error, and a blank server
                    // message becomes the generic text.
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // If the body cannot be read, an empty string is used so the exception can still
                // be built.
                val body = try { response.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(response, body)
            }
        } catch (e: ClientRequestException) {
            // These defaults stay in place when the error body is missing or is not JSON.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<com.welsalia.rensaren.data.model.ActiveSession>? = null
            // Prefer the response text embedded in the exception message, else read the body again
            val bodyText = try {
                // If the marker is absent, substringAfter returns the whole message, so the body
                // is read again only when the message is empty.
                val fromMsg = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"")
                fromMsg.ifEmpty { e.response.bodyAsText() }
            } catch (_: Exception) { null }
            // parsed is true only when the whole object decodes, including any activeSessions
            // array. Fields assigned before a later failure keep their values.
            val parsed = if (bodyText != null) {
                try {
                    val obj = appJson.decodeFromString<kotlinx.serialization.json.JsonObject>(bodyText)
                    message = (obj["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: message
                    errorCode = (obj["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                    val dataObj = obj["data"] as? kotlinx.serialization.json.JsonObject
                    temporaryToken = (dataObj?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)?.content
                    val asArray = (dataObj?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)
                    activeSessions = asArray?.let {
                        appJson.decodeFromJsonElement<MutableList<com.welsalia.rensaren.data.model.ActiveSession>>(it)
                    }
                    true
                } catch (_: Exception) { false }
            } else false
            // When the body could not be parsed, the status picks the message: 429 gives the
            // rate-limit text, and 500 gives the generic text with the number.
            if (!parsed) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (_: ServerResponseException) {
            // The code is reported as 500 whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation reaches the caller instead of turning into a
            // Result.Error.
            throw e
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", tag = "ApiClient", throwable = e)
            val message = when {
                // Timeout types are checked before IOException, so a SocketTimeoutException, which
                // is itself an IOException, still gets the timeout message.
                e is io.ktor.client.network.sockets.ConnectTimeoutException ||
                        e is java.net.SocketTimeoutException ||
                        e is io.ktor.client.plugins.HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Only a message is set here, with no status code or error code.
            Result.Error(message)
        }
    }
}
