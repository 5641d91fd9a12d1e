package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BusinessReportModel
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(private val client: HttpClient) {

    // Fetches the report summary, maps a successful body to a Result, and turns
    // HTTP and network failures into Result errors.
    suspend fun getReport(): Result<BusinessReportModel> {
        val url = "https://shop-api.example/api/v1/business/reports/summary"

        return try {
            val response = client.get(url)
            if (response.status.value in 200..299) {
                val wrapper = appJson.decodeFromString(
                    ApiResponse.serializer(BusinessReportModel.serializer()),
                    response.bodyAsText()
                )
                if (wrapper.isSuccess) {
                    Result.Success(wrapper.data ?: Unit as BusinessReportModel)
                } else {
                    // A blank server message is replaced by a generic one. The server's errorCode
                    // is passed through.
                    Result.Error(wrapper.message.ifBlank { "Something went wrong" }, errorCode = wrapper.errorCode)
                }
            } else {
                val errorBody = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // Non-2xx responses are thrown so the shared error-parsing branch below handles
                // them. A failed body read becomes empty text.
                throw io.ktor.client.plugins.ClientRequestException(response, errorBody)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than returning a
            // Result.Error.
            throw e
        } catch (e: io.ktor.client.plugins.ClientRequestException) {
            var userMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The body text is read from the quoted Text part of the exception message. If
                // that part is empty, the response body is read instead.
                val errorJson = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"").takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val parsed = appJson.decodeFromString<JsonObject>(errorJson)
                userMessage = (parsed["message"] as? JsonPrimitive)?.content ?: userMessage
                errorCode = (parsed["errorCode"] as? JsonPrimitive)?.content
                val dataObj = parsed["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // Sessions are decoded only when data.activeSessions is a JSON array; otherwise
                // they stay null.
                activeSessions = dataObj?.get("activeSessions")?.let { sessionsEl ->
                    if (sessionsEl is JsonArray) appJson.decodeFromJsonElement(
                        kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()),
                        sessionsEl
                    ) else null
                }
            } catch (parseErr: Exception) {
                // Any parse failure, including non-JSON or blank text, replaces the message with a
                // status-based one. Fields parsed before the failure keep their values.
                userMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(userMessage, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: io.ktor.client.plugins.ServerResponseException) {
            // Always reported as status 500, whatever the server returned.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val message = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }
}
