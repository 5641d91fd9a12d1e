/*
 * Fetches the business product list over HTTP and turns every outcome into a Result instead of
 * letting exceptions escape. listProducts builds the GET request and passes it to safeCall, which
 * decodes 2xx bodies as an ApiResponse envelope and unwraps it through toResult. Non-2xx responses
 * are rethrown as ClientRequestException so a single handler reads message, errorCode,
 * temporaryToken and activeSessions from the error body, falling back to status-based text when
 * that body cannot be parsed. Other failures become fixed network or generic messages, while
 * coroutine cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ProductModel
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

// Sends the product listing request, parses the response, and maps each kind of
// failure to a Result.Error.
class BusinessApi(private val client: HttpClient) {

    /**
     * T is inferred as List<ProductModel>; lowStock is only sent when true, so false leaves the
     * parameter out rather than sending lowStock=false.
     */
    suspend fun listProducts(lowStock: Boolean): Result<List<ProductModel>> = safeCall {
        client.get("https://shop-api.example/api/v1/business/products") {
            parameter("limit", 100)
            if (lowStock) parameter("lowStock", true)
        }
    }
}

private inline fun <reified T, R> ApiResponse<T>.toResult(transform: (T?) -> R): Result<R> {
    return if (isSuccess) {
        Result.Success(transform(data))
    } else {
        // A blank server message is replaced with generic text, but the server's errorCode is kept
        // either way.
        Result.Error(if (message.isBlank()) "Something went wrong" else message, errorCode = errorCode)
    }
}

private suspend inline fun <reified T> safeCall(block: suspend () -> HttpResponse): Result<T> {
    return try {
        val response = block()
        if (response.status.value in 200..299) {
            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<T>>(responseText)
            // A null data field becomes an empty list when T is a list type, so listProducts
            // yields Success(emptyList()) instead of failing; other types fall back to Unit cast
            // to T.
            apiResponse.toResult { it ?: (emptyList<Any?>() as? T) ?: Unit as T }
        } else {
            // Non-2xx responses are reported as client errors carrying the body text
            val responseText = try {
                // If reading the body fails, an empty string is used so the status is still
                // reported.
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }
            throw ClientRequestException(response, responseText)
        }
    } catch (e: ClientRequestException) {
        var errorMessage = "Request failed"
        var code = e.response.status.value
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        // Any failure in this block drops to the status-based messages, but fields already parsed
        // before the failure keep their values.
        try {
            // Extract useful JSON segment from the error message if present
            val bodyText = e.message.orEmpty()
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            val json = appJson.decodeFromString<JsonObject>(bodyText)
            errorMessage = (json["message"] as? JsonPrimitive)?.content ?: errorMessage
            errorCode = (json["errorCode"] as? JsonPrimitive)?.content
            val data = json["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            val sessionsElement = data?.get("activeSessions")
            activeSessions = if (sessionsElement is JsonArray) {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), sessionsElement)
            } else null
        } catch (_: Exception) {
            // For example, 429 gives the rate-limit text, while an unlisted status such as 409
            // gives "Request failed with status 409".
            errorMessage = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        // code is the real HTTP status.
        Result.Error(
            message = errorMessage,
            code = code,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    } catch (e: ServerResponseException) {
        // The code is always 500 here, whatever status the server actually returned.
        Result.Error(message = "Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of turning it into an error
        // result.
        if (e is CancellationException) throw e
        Napier.e("API Error: ${e.message}", e, "ApiClient")

        // Timeouts are matched before IOException because SocketTimeoutException is itself an
        // IOException and would otherwise get the generic network message.
        val msg = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(message = msg)
    }
}
