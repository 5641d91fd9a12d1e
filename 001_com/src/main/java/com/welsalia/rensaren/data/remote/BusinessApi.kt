package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.PageData
import com.welsalia.rensaren.data.model.PaginationMeta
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
    suspend fun searchBillingProducts(search: String, page: Int): Result<PageData<ProductModel>> {
        // Stays null unless a 2xx body decodes, so PageData can carry no meta.
        var meta: PaginationMeta? = null
        val result: Result<List<ProductModel>> = try {
            val response = client.get("https://api.store.example/api/v1/business/products") {
                parameter("search", search)
                parameter("page", page)
                // Page size is fixed at 50 results.
                parameter("limit", 50)
            }
            // Pagination info is read from the body before the list itself
            if (response.status.value in 200..299) {
                meta = appJson.decodeFromString<ApiResponse<List<ProductModel>>>(response.bodyAsText()).meta
            }
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<List<ProductModel>>>(responseText)
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as List<ProductModel>)
                } else {
                    Result.Error(
                        apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Every non-2xx status, 5xx included, is routed to the ClientRequestException
                // branch below, carrying the body text so it can be parsed there.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch so coroutine cancellation keeps
            // propagating instead of becoming an error result.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            // Any failure here replaces the message with a status-based one, but errorCode and
            // temporaryToken already parsed keep their values.
            try {
                // The body is taken from the exception text when present, otherwise read again
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                // A missing or non-primitive "message" keeps the default "Request failed".
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                activeSessions = dataObj?.get("activeSessions")?.let {
                    // Only a JSON array is decoded; any other shape leaves activeSessions null.
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: " + e.message, e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
        // Only Success or Error can reach here; the else branch just makes the when exhaustive
        // over Result.
        return when (result) {
            is Result.Success -> Result.Success(PageData(result.data, meta))
            is Result.Error -> result
            else -> Result.Loading
        }
    }
}
