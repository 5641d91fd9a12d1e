package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DemandItemModel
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
    suspend fun listDemand(): Result<List<DemandItemModel>> {
        return try {
            val response = client.get("https://api.example/api/v1/business/demand") {
                parameter("limit", 50)
            }
            // Only 2xx bodies are decoded as ApiResponse; every other status, 5xx included, is
            // rethrown below and parsed by the ClientRequestException branch.
            if (response.status.value in 200..299) {
                val apiResponse = AppJson.decodeFromString<ApiResponse<List<DemandItemModel>>>(response.bodyAsText())
                if (apiResponse.isSuccess()) {
                    // Missing data falls back to Unit; for a list result this cast fails and reaches the generic handler
                    Result.Success(apiResponse.data ?: Unit as List<DemandItemModel>)
                } else {
                    // A blank server message is replaced so the caller always has text to show.
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                // An unreadable body becomes an empty string so the status is still reported
                // through the rethrow.
                val responseText = try {
                    response.bodyAsText()
                } catch (err: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var errMsg = "Request failed"
            var errCode: String? = null
            var token: String? = null
            var sessions: List<ActiveSession>? = null
            try {
                // The exception message embeds the response body after `Text: "`
                val bodyText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
                val errorJson = AppJson.decodeFromString<JsonObject>(bodyText)

                // A missing or non-primitive field keeps the default message and leaves errorCode
                // null.
                errMsg = (errorJson["message"] as? JsonPrimitive)?.content ?: errMsg
                errCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

                val errData = errorJson["data"] as? JsonObject
                // Token and sessions are read only when `data` is a JSON object; otherwise both
                // stay null.
                token = (errData?.get("temporaryToken") as? JsonPrimitive)?.content
                sessions = (errData?.get("activeSessions") as? JsonArray)?.let {
                    AppJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (err: Exception) {
                // Body unreadable or not JSON: describe the failure by status code
                errMsg = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(errMsg, e.response.status.value, errCode, token, sessions)
        } catch (e: ServerResponseException) {
            // Always reports 500, whatever status the exception carries.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val unknownErrorMsg = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(unknownErrorMsg)
        }
    }
}
