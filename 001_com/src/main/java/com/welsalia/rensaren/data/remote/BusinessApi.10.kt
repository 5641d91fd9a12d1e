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
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(
    private val client: HttpClient
) {
    suspend fun updateBill(
        billId: String,
        request: BillRequest,
        expectedVersion: Int
    ): Result<BillModel> {
        return try {
            // Inject expectedVersion into the request body alongside the bill fields.
            val body = buildJsonObject {
                // encodeDefaults = true keeps fields that hold their default values in the body,
                // so every bill field is sent on each update.
                Json { encodeDefaults = true }.encodeToJsonElement(BillRequest.serializer(), request)
                    .jsonObject
                    .forEach { (key, value) -> put(key, value) }
                // This goes in after the bill fields, so it replaces any bill field that is also
                // named "expectedVersion".
                put("expectedVersion", expectedVersion)
            }
            val response: HttpResponse = client.patch("https://api.example/api/v1/business/bills/$billId") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }

            // Every non-2xx status, including 5xx, is thrown as ClientRequestException so that the
            // handler below reads the status and error body.
            if (response.status.value !in 200..299) {
                // An unreadable error body is reported as empty text.
                val errorText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                throw ClientRequestException(response, errorText)
            }

            val responseText = response.bodyAsText()

            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(BillModel.serializer()), responseText
            )

            if (apiResponse.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                Result.Success(apiResponse.data ?: (Unit as BillModel))
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating instead of becoming a
            // Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message; otherwise read the response body.
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                // A body that is not a JSON object throws here and falls through to the
                // status-based message.
                val errorJson = appJson.decodeFromString<JsonObject>(responseText)
                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content
                val data = errorJson["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (data?.get("activeSessions") as? JsonArray)?.let { arr ->
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), arr)
                }
            } catch (ex: Exception) {
                // Only the message is reset here; errorCode and temporaryToken read before a later
                // decode failure are kept.
                message = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }
            // The status code comes from the HTTP response, for example 409 stays 409.
            Result.Error(message, statusCode, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // The code is always 500, whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Only this branch logs; the HTTP error branches above return without logging.
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val message = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException ->
                    "Network error. Please check your connection."
                e is CancellationException ->
                    "Request was cancelled."
                else ->
                    "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }
}
