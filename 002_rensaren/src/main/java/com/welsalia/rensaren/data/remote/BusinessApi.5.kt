/*
 * Sends a product update as a JSON PATCH and turns every outcome into a Result instead of letting
 * exceptions escape. A 2xx reply is decoded as an ApiResponse envelope. Any other status is
 * rethrown as ClientRequestException so that one handler can read the error JSON for a message,
 * errorCode, temporaryToken and activeSessions, falling back to status-based text. Server, timeout
 * and I/O exceptions map to fixed messages, and cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.ProductRequest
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

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(
    private val client: HttpClient
) {

    /**
     * Updates an existing business product.
     * PATCH /business/products/{productId}
     */
    suspend fun updateProduct(
        productId: String,
        request: ProductRequest
    ): Result<ProductModel> {
        // The whole request sits inside try so that failures come back as Result.Error values
        // rather than thrown exceptions.
        return try {
            val response: HttpResponse = client.patch("https://api.store.example/api/v1/business/products/$productId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (response.status.value in 200..299) {
                val bodyText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ProductModel.serializer()),
                    bodyText
                )
                // The envelope's isSuccess flag is checked even after a 2xx status, so a 200 reply
                // can still produce an error.
                if (apiResponse.isSuccess) {
                    val data = apiResponse.data
                    if (data != null) {
                        Result.Success(data)
                    } else {
                        // With no data, the success value carried is Unit. The cast is unchecked
                        // because the generic type is erased at runtime.
                        @Suppress("UNCHECKED_CAST")
                        Result.Success(Unit) as Result<ProductModel>
                    }
                } else {
                    // A blank server message is replaced with the generic text.
                    val message = apiResponse.message.ifBlank { "Something went wrong" }
                    Result.Error(
                        message = message,
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // If reading the body fails, an empty string is used so the rethrow below still
                // happens.
                val bodyText = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // Every non-2xx status reaching this point, 5xx included, is handled by the
                // ClientRequestException branch below.
                throw ClientRequestException(response, bodyText)
            }
        } catch (e: ClientRequestException) {
            // These defaults are returned unchanged if the error body cannot be parsed.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            // Error details come from the JSON body quoted in the exception message, or from the response itself
            try {
                // This takes the text between `Text: "` and the last quote in the exception
                // message. For example, `... Text: "{"message":"Bad"}"` yields
                // `{"message":"Bad"}`. An empty result triggers a second read of the response
                // body.
                val errorText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                // Malformed JSON, or JSON that is not an object, throws here and sends control to
                // the status-based fallback.
                val json = appJson.decodeFromString<JsonObject>(errorText)

                message = (json["message"] as? JsonPrimitive)?.content ?: message

                errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                // If data is missing or is not an object, temporaryToken and activeSessions stay
                // null.
                val data = json["data"] as? JsonObject

                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content

                val element = data?.get("activeSessions")
                // Only a JSON array is decoded into sessions. Any other shape leaves the value
                // null.
                activeSessions = if (element is JsonArray) {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(element)
                } else null
            } catch (ex: Exception) {
                // Parsing failed, so the message comes from the HTTP status, for example 429 gives
                // the rate-limit text. Fields assigned before the failure keep their values.
                val status = e.response.status.value
                message = when (status) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $status"
                }
            }

            // code carries the real HTTP status, such as 401 or 404.
            Result.Error(
                message = message,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // The reported code is always 500, whatever the actual server status was.
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation working. On the JVM, the coroutine
            // CancellationException is this same class.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout types come before IOException because SocketTimeoutException is itself
            // an IOException and would otherwise get the generic network message.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // No HTTP code is set, since these failures have no response.
            Result.Error(message = friendlyMessage)
        }
    }

}
