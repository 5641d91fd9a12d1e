/*
 * Sends a demand as JSON through the injected Ktor HttpClient and turns the outcome into a Result.
 * A 2xx body is decoded as an ApiResponse envelope. Any other status is rethrown as
 * ClientRequestException, so one handler reads message, errorCode, temporary token and active
 * sessions from the error JSON. Server errors and other exceptions become generic Result.Error
 * values, while cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(private val client: HttpClient) {

    /**
     * Creates a new demand/requirement.
     *
     * Endpoint: POST /api/v1/business/demand
     */
    suspend fun createDemand(request: DemandRequest): Result<DemandItemModel> {
        return try {
            val response = client.post("https://api.shop-backend.example/api/v1/business/demand") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Only statuses in this range are read as the envelope. Any other status that gets
            // this far, for example 302, is rethrown below so it shares the error-parsing path.
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<DemandItemModel>>(responseText)
                
                if (apiResponse.isSuccess()) {
                    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                    Result.Success(apiResponse.data ?: Unit as DemandItemModel)
                } else {
                    // A blank server message is replaced by the generic text, and the envelope's
                    // errorCode is passed through unchanged.
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                // If reading the body fails, an empty string is used so the exception is still
                // thrown.
                val responseText = try { response.bodyAsText() } catch (e: Exception) { "" }
                throw ClientRequestException(response, responseText)
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<com.welsalia.rensaren.data.model.ActiveSession>? = null

            try {
                // The error body is embedded in the exception message; fall back to reading the response
                val rawBody = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"")
                // substringAfter returns the whole message when the marker is absent, so the body
                // is re-read only when that result is empty. With the marker, the text runs to the
                // last quote, so `Text: "{"message":"x"}"` yields `{"message":"x"}`.
                val errorJsonString = rawBody.ifEmpty { e.response.bodyAsText() }
                
                val errorJson = appJson.decodeFromString<JsonObject>(errorJsonString)
                // A missing or non-primitive key leaves the default message in place.
                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content
                
                // When data is absent or not an object, tempToken and activeSessions stay null.
                val data = errorJson["data"] as? JsonObject
                tempToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                
                val activeSessionsElement = data?.get("activeSessions")
                activeSessions = if (activeSessionsElement is JsonArray) {
                    appJson.decodeFromJsonElement<List<com.welsalia.rensaren.data.model.ActiveSession>>(
                        activeSessionsElement
                    )
                } else null
            } catch (ex: Exception) {
                // Values parsed before the failure keep them, but the message is always replaced.
                // For example, 429 gives the rate-limit text and 418 gives "Request failed with
                // status 418".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, e.response.status.value, errorCode = errorCode, temporaryToken = tempToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            // Every server exception reports 500, so a 503 response also appears as 500.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: java.util.concurrent.CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of producing an error
            // result. This catch must stay ahead of the generic Exception catch.
            throw e
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout types are listed before IOException because `when` takes the first
            // matching branch.
            val errorMessage = when (e) {
                is io.ktor.client.network.sockets.ConnectTimeoutException,
                is java.net.SocketTimeoutException,
                is io.ktor.client.plugins.HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is java.io.IOException -> "Network error. Please check your connection."
                is java.util.concurrent.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // These errors carry no status code, since no HTTP response was classified.
            Result.Error(errorMessage)
        }
    }
}
