package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.IOException

class BusinessApi(private val client: HttpClient) {

    /**
     * Fetches the business bills (at most 50) and maps success and failure
     * responses into a Result.
     */
    suspend fun listBills(): Result<List<BillModel>> {
        return try {
            val httpResp = client.get("https://api.store.example/api/v1/business/bills") {
                parameter("limit", 50)
            }
            val statusCode = httpResp.status.value
            // Every non-2xx status, 5xx included, is rethrown as ClientRequestException so it goes
            // through the body-parsing branch below.
            if (statusCode !in 200..299) {
                // If the body can't be read, it falls back to empty so the status still reaches
                // the error branch.
                val body = try { httpResp.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(httpResp, body)
            }
            val body = httpResp.bodyAsText()
            val resp = appJson.decodeFromString<ApiResponse<List<BillModel>>>(body)
            if (resp.isSuccess) {
                Result.Success(resp.data ?: Unit as List<BillModel>)
            } else {
                Result.Error(resp.message.ifBlank { "Something went wrong" }, errorCode = resp.errorCode)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown before any mapping so the caller's coroutine stops instead
            // of receiving an Error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            when (e) {
            is ClientRequestException -> {
                var msg = "Request failed"
                var errorCode: String? = null
                var temporaryToken: String? = null
                var activeSessions: List<ActiveSession>? = null
                try {
                    // The exception message embeds the response body as: Text: "<body>"
                    val text = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    val body = if (text.isNotEmpty()) text else e.response.bodyAsText()
                    val json = appJson.decodeFromString<JsonObject>(body)
                    msg = (json["message"] as? JsonPrimitive)?.content ?: msg
                    errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                    val data = json["data"] as? JsonObject
                    temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                    activeSessions = (data?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let {
                        appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                    }
                } catch (ex: Exception) {
                    when (e.response.status.value) {
                        401 -> msg = "Unauthorized. Please check your credentials."
                        403 -> msg = "Access denied."
                        404 -> msg = "Resource not found."
                        408 -> msg = "Request timed out."
                        429 -> msg = "Too many requests. Please try again later."
                        else -> msg = "Request failed with status ${e.response.status.value}"
                    }
                }
                Result.Error(
                    message = msg,
                    errorCode = errorCode,
                    statusCode = e.response.status.value,
                    temporaryToken = temporaryToken,
                    activeSessions = activeSessions,
                )
            }
            is ServerResponseException -> {
                Result.Error(
                    message = "Server error. Please try again later.",
                    statusCode = 500,
                )
            }
            else -> {
                // Only non-HTTP failures are logged; HTTP error responses are returned without
                // logging.
                Napier.e("API Error: ${e.message}", e, tag = "ApiClient")

                val errorMessage = when {
                    e is io.ktor.client.network.sockets.ConnectTimeoutException ||
                    e is java.net.SocketTimeoutException ||
                    e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                    e is IOException -> "Network error. Please check your connection."
                    e is kotlinx.coroutines.CancellationException -> "Request was cancelled."
                    else -> "An unexpected error occurred. Please try again."
                }

                // Status 0 marks a failure with no HTTP response.
                Result.Error(
                    message = errorMessage,
                    statusCode = 0
                )
            }
            }
        }
    }
}
