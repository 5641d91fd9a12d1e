/*
 * Deletes a product with an HTTP DELETE and turns every outcome into a Result. A 2xx body is
 * decoded as an ApiResponse that wraps a ProductModel. Any other status is thrown as a
 * ClientRequestException, so it lands in the same catch block as client errors raised by the HTTP
 * client. That block reads message, errorCode, temporaryToken and activeSessions from the JSON
 * error body, and falls back to text based on the status when parsing fails. Server errors and
 * other exceptions become fixed messages, and cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Business endpoints; deleteProduct removes a product by id and maps the outcome to a Result.
@Suppress("TooGenericExceptionCaught", "SwallowedException")
class BusinessApi(
    private val client: HttpClient,
) {
    @Suppress("TooManyFunctions")
    suspend fun deleteProduct(productId: String): Result<ProductModel> =
        try {
            val response =
                client.delete("https://api.shop.example/api/v1/business/products/$productId")
            when (response.status.value) {
                in 200..299 -> {
                    val apiResponse =
                        appJson.decodeFromString(
                            ApiResponse.serializer(ProductModel.serializer()),
                            response.bodyAsText(),
                        )
                    // A 2xx response can still report failure through isSuccess, and a blank
                    // server message is replaced by the generic text.
                    if (!apiResponse.isSuccess) {
                        return Result.Error(
                            apiResponse.message.ifBlank {
                                "Something went wrong"
                            },
                            errorCode = apiResponse.errorCode,
                        )
                    }
                    val data = apiResponse.data
                    // A response without data still counts as success; the cast is unchecked, so
                    // the value held is Unit rather than a ProductModel.
                    if (data != null) {
                        Result.Success(data)
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        Result.Success(Unit) as Result<ProductModel>
                    }
                }

                else -> {
                    // If the body can't be read, an empty string is used so the status is still
                    // thrown.
                    val errorBody = try {
                        response.bodyAsText()
                    } catch (e: Exception) {
                        ""
                    }
                    // Thrown inside the try, so the ClientRequestException catch below handles
                    // every non-2xx status, 5xx included.
                    throw ClientRequestException(response, errorBody)
                }
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            // The exception message carries the response body after `Text: "`.
            val errorBody: String? = try {
                // substringAfter returns the whole message when the marker is missing, so only an
                // empty result falls back to reading the response body; a message ending in Text:
                // "{"message":"x"}" yields {"message":"x"}.
                e.message.orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf {
                        it.isNotEmpty()
                    } ?: e.response.bodyAsText()
            } catch (_: Exception) {
                null
            }

            // Set only after every field is read, so a failure partway through, such as a
            // malformed activeSessions array, leaves parsed false even if errorCode or
            // temporaryToken were already filled.
            var parsed = false
            if (errorBody != null) {
                try {
                    val json = appJson
                    val jsonObject =
                        json.decodeFromString(
                            JsonObject.serializer(),
                            errorBody,
                        )
                    message = (jsonObject["message"] as? JsonPrimitive)?.content ?: message
                    errorCode = (jsonObject["errorCode"] as? JsonPrimitive)?.content
                    val dataObj = jsonObject["data"] as? JsonObject
                    if (dataObj != null) {
                        temporaryToken =
                            (dataObj["temporaryToken"] as? JsonPrimitive)?.content
                        val sessionsArr = dataObj["activeSessions"] as? JsonArray
                        if (sessionsArr != null) {
                            activeSessions =
                                json.decodeFromJsonElement(
                                    ListSerializer(ActiveSession.serializer()),
                                    sessionsArr,
                                )
                        }
                    }
                    parsed = true
                } catch (_: Exception) {
                }
            }
            // Replaces the message with text for the status, for example 404 gives "Resource not
            // found.", whenever the body was missing or unparsable.
            if (!parsed) {
                val status = e.response.status
                message =
                    when (status.value) {
                        401 -> "Unauthorized. Please check your credentials."
                        403 -> "Access denied."
                        404 -> "Resource not found."
                        408 -> "Request timed out."
                        429 -> "Too many requests. Please try again later."
                        else -> "Request failed with status ${status.value}"
                    }
            }

            // The HTTP status code goes with the parsed fields so callers can branch on it.
            Result.Error(
                message,
                e.response.status.value,
                errorCode,
                temporaryToken,
                activeSessions,
            )
        } catch (e: ServerResponseException) {
            // The code is always 500 here, whatever status the server sent.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into an
            // error result.
            if (e is java.util.concurrent.CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeouts are checked before IOException because SocketTimeoutException is itself an
            // IOException and would otherwise get the network message.
            val isTimeout =
                e is io.ktor.client.network.sockets.ConnectTimeoutException ||
                    e is java.net.SocketTimeoutException ||
                    e is io.ktor.client.plugins.HttpRequestTimeoutException
            val message =
                when {
                    isTimeout ->
                        "Request timed out. Please check your internet connection."

                    e is java.io.IOException ->
                        "Network error. Please check your connection."

                    e is java.util.concurrent.CancellationException ->
                        "Request was cancelled."

                    else -> "An unexpected error occurred. Please try again."
                }
            Result.Error(message)
        }
}
