package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.StaffMemberModel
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

    // ===============================
    // STAFF
    // ===============================

    suspend fun listStaff(): Result<List<StaffMemberModel>> {
        return try {
            val response = client.get("https://api.shop-backend.example/api/v1/business/staff") {
                parameter("limit", 50)
            }
            // Any status outside 2xx is handled as a client request failure
            if (response.status.value !in 200..299) {
                // A body that cannot be read becomes an empty string so the exception can still be
                // thrown with the status.
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Every non-2xx status, 5xx included, is routed into the ClientRequestException
                // handler below, where the body is parsed for error details.
                throw ClientRequestException(response, responseText)
            }
            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ListSerializer(StaffMemberModel.serializer())),
                responseText
            )
            if (apiResponse.isSuccess) {
                val data = apiResponse.data
                if (data != null) Result.Success(data) else Result.Success(Unit as List<StaffMemberModel>)
            } else {
                Result.Error(
                    apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation propagates instead of
            // becoming a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, else read the response
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                // The error body is read as a JSON object; any parse or decode failure falls
                // through to the status-based messages below.
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // Sessions are decoded only when data.activeSessions is a JSON array; any other
                // shape leaves them null.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) {
                        appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                    } else {
                        null
                    }
                }
            } catch (ex: Exception) {
                // Replaces only the message; errorCode and temporaryToken already read before the
                // failure keep their values.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            // The HTTP status is passed through so callers can branch on it alongside errorCode.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Reports 500 whatever the actual 5xx status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: " + e.message, e, "ApiClient")
            val friendlyMessage = when {
                // Timeout types are checked before IOException so they get the timeout message
                // rather than the generic network one.
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

}
