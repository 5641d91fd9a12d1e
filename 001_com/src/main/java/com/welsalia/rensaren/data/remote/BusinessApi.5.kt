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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(private val client: HttpClient) {

    /**
     * This returns a Result for HTTP, parse and network failures. Only cancellation escapes as an
     * exception.
     */
    suspend fun updateProduct(productId: String, request: ProductRequest): Result<ProductModel> {
        return try {
            val response = client.patch("https://api.shop.example/api/v1/business/products/$productId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Handle success
            if (response.status.value in 200..299) {
                val data = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ProductModel.serializer()),
                    data
                )

                if (apiResponse.isSuccess()) {
                    Result.Success(apiResponse.data ?: Unit as ProductModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // An unreadable body still yields a client error, with empty text
                val responseText = try {
                    response.bodyAsText()
                } catch (bodyEx: Exception) {
                    ""
                }
                // Every non-2xx status, including 5xx, is thrown as a client error, so it is
                // reported by the next branch with its real status code.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate, not be turned into a Result.Error by the
            // generic catch below.
            throw e
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var apiErrorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Try to extract JSON from message
                val jsonText = e.message.orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }

                val errorBody = appJson.decodeFromString(JsonObject.serializer(), jsonText)
                errorMessage = (errorBody["message"] as? JsonPrimitive)?.content ?: errorMessage
                apiErrorCode = (errorBody["errorCode"] as? JsonPrimitive)?.content

                // Extract data fields
                val dataObj = errorBody["data"] as? JsonObject
                // Both stay null when the body has no data object.
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content

                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let { sessionsJson ->
                    appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        sessionsJson
                    )
                }
            } catch (parseEx: Exception) {
                // Fallback error messages based on status code
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            Result.Error(
                errorMessage,
                e.response.status.value,
                apiErrorCode,
                temporaryToken,
                activeSessions
            )
        } catch (e: ServerResponseException) {
            // 5xx errors
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Log unexpected errors
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            val errorMessage = when {

                // SocketTimeoutException is an IOException, so the timeout check must come before
                // the IOException case.
                e is ConnectTimeoutException || e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            Result.Error(message = errorMessage)
        }
    }
}
