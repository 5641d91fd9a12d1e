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
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(private val client: HttpClient) {

    /**
     * List seller products (GET /api/v1/business/products), at most 100 per request.
     * [lowStock] filters to low-stock only.
     */
    suspend fun listProducts(lowStock: Boolean = false): Result<List<ProductModel>> {
        try {
            val response = client.get("https://api.store.example/api/v1/business/products") {
                // Fixed page size with no offset, so at most the first 100 products come back.
                parameter("limit", 100)
                // Omitted entirely when false rather than sent as false.
                if (lowStock) parameter("lowStock", true)
            }
            if (response.status.value !in 200..299) {
                // Non-2xx responses are handled by the ClientRequestException branch below
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Thrown inside the try so any non-2xx status, including 5xx, is handled by the
                // ClientRequestException branch and its body is parsed there.
                throw ClientRequestException(response, responseText)
            }
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ListSerializer(ProductModel.serializer())),
                response.bodyAsText()
            )
            return if (apiResponse.isSuccess) {
                apiResponse.data?.let { Result.Success(it) }
                    ?: Result.Success(Unit as List<ProductModel>)
            } else {
                // A blank server message falls back to a generic text. errorCode is passed through
                // as received.
                Result.Error(
                    apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broad Exception branch, so cancelling the calling coroutine
            // propagates instead of being turned into a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, fall back to reading the response
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                // Values that are not JSON primitives are ignored, and message keeps its default.
                message = errorResponse["message"]?.let { if (it is JsonPrimitive) it.content else null }
                    ?: message
                errorCode = errorResponse["errorCode"]?.let { if (it is JsonPrimitive) it.content else null }
                // temporaryToken and activeSessions are read only from a "data" object. A missing
                // or non-object "data" leaves both null.
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { if (it is JsonPrimitive) it.content else null }
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) {
                        appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                    } else {
                        null
                    }
                }
            } catch (parseError: Exception) {
                // Reached when the body is not a JSON object or a field fails to decode. Fields
                // parsed before the failure are kept; only message is replaced.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Always reports 500, whatever the actual 5xx status was.
            return Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: " + e.message, e, "ApiClient")
            // Timeout types are matched before IOException because SocketTimeoutException is an
            // IOException and would otherwise get the network message.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            return Result.Error(friendlyMessage)
        }
    }
}
