package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.PageData
import com.welsalia.rensaren.data.model.PaginationMeta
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

class BusinessApi(private val client: HttpClient) {

    suspend fun searchBillingCustomers(
        search: String,
        page: Int,
    ): Result<PageData<CustomerModel>> {
        // Stays null unless the status is 2xx; it is paired with the list only on success.
        var meta: PaginationMeta? = null
        val parsed: Result<List<CustomerModel>> = try {
            val resp = client.get("https://api.store.example/api/v1/business/customers") {
                parameter("search", search)
                parameter("page", page)
                // Page size is fixed at 50.
                parameter("limit", 50)
            }
            if (resp.status.value in 200..299) {
                // The list result drops the pagination meta, so it is read from the body here.
                meta = appJson.decodeFromString<ApiResponse<List<CustomerModel>>>(resp.bodyAsText()).meta
            }
            if (resp.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString<ApiResponse<List<CustomerModel>>>(resp.bodyAsText())
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as List<CustomerModel>)
                } else {
                    // A blank server message is replaced so the user always sees some text.
                    val message = apiResponse.message.ifBlank { "Something went wrong" }
                    Result.Error(message, errorCode = apiResponse.errorCode)
                }
            } else {
                // If the body cannot be read, the empty text makes the handler read the response
                // again.
                val responseText = try {
                    resp.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Every non-2xx status, 5xx included, is thrown as ClientRequestException so the
                // handler below can parse its JSON body and keep the real status.
                throw ClientRequestException(resp, responseText)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of receiving an
            // error result.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The error body is taken from the exception text, or read again from the response.
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                // A missing or non-primitive message keeps the default text.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (parseError: Exception) {
                // Reached when the body is not a JSON object or part of it fails to decode. A
                // message found before the failure is replaced by the status text.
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
        } catch (e: ServerResponseException) {
            // Always reported as 500, whatever the actual status.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeouts are matched before IOException because SocketTimeoutException is itself an
            // IOException.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
        return when (parsed) {
            is Result.Success -> Result.Success(PageData(parsed.data, meta))
            is Result.Error -> parsed
            else -> Result.Loading
        }
    }

}
