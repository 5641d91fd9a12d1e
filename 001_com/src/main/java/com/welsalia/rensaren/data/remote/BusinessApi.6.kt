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
import io.ktor.client.request.delete
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(private val client: HttpClient) {


    suspend fun deleteProduct(productId: String): Result<ProductModel> {
        return try {
            val response: HttpResponse = client.delete("https://shop-api.example/api/v1/business/products/$productId")
            if (response.status.value in 200..299) {
                val apiResponse: ApiResponse<ProductModel> = appJson.decodeFromString(
                    ApiResponse.serializer(ProductModel.serializer()),
                    response.bodyAsText(),
                )
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as ProductModel)
                } else {
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                val responseText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                // Every non-2xx status, 5xx included, is routed into the ClientRequestException
                // branch below so one place parses the error body. A body that can't be read
                // becomes "" so the status is still reported.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation keeps propagating instead of turning into a
            // Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            val raw = e.message.orEmpty()

            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            // Fields decoded before a parse failure keep their values; missing fields leave the
            // defaults above.
            try {
                // The exception message carries the response body after "Text: \""
                val errorBody = raw.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
                // substringAfter returns the whole message when the marker is missing, so the body
                // is re-read only when the quoted text is empty.
                val json = appJson.decodeFromString<JsonObject>(errorBody)
                errorMessage = (json["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                val dataObject = json["data"] as? JsonObject
                temporaryToken = (dataObject?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObject?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (ex: Exception) {
                // Any parse failure replaces the message with a fixed text chosen by HTTP status.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            Result.Error(errorMessage, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // The status is always reported as 500, whatever the server returned.
            Result.Error(
                "Server error. Please try again later.",
                500
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeout types are matched before IOException because SocketTimeoutException is a
            // subclass of it and would otherwise get the generic network message.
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
