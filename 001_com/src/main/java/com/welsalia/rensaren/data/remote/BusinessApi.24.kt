package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.StaffMemberModel
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.decodeFromString
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(private val client: HttpClient) {

    /**
     * Create a staff for the current business.
     */
    suspend fun createStaff(request: StaffRequest): Result<StaffMemberModel> {
        return try {
            val response = client.post("https://api.example/api/v1/business/staff") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Every status outside 2xx, including 5xx, is thrown as ClientRequestException so the
            // handler below reads its body. Reading the body is best effort, and a failed read
            // leaves an empty string.
            if (response.status.value !in 200..299) {
                val errJson = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw ClientRequestException(response, errJson)
            }

            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<StaffMemberModel>>(responseText)
            // A 2xx reply can still report failure through isSuccess. A blank message is replaced
            // with a default.
            if (apiResponse.isSuccess) {
                Result.Success(apiResponse.data ?: Unit as StaffMemberModel)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of turning into a
            // Result.Error. This catch must stay ahead of the generic Exception catch.
            throw e
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The exception message embeds the response body as: Text: "<body>"
                val errorText = e.message.orEmpty().substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                // If the delimiter is missing, substringAfter returns the whole message. So the
                // body is re-read only when the quoted text is empty.
                val responseText = errorText.ifEmpty { null } ?: e.response.bodyAsText()
                // A non-JSON or non-object body throws here and falls through to the status-based
                // messages.
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                errorMessage = (errorResponse["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // Stays null unless data.activeSessions is a JSON array. A failed element decode
                // sends control to the fallback branch.
                activeSessions = (data?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (jsonException: Exception) {
                // Fields parsed before the failure are kept. For example, errorCode read from a
                // valid body still reaches the result if activeSessions fails to decode.
                val status = e.response.status.value
                val message = when {
                    status == 401 -> "Unauthorized. Please check your credentials."
                    status == 403 -> "Access denied."
                    status == 404 -> "Resource not found."
                    status == 408 -> "Request timed out."
                    status == 429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $status"
                }
                return Result.Error(
                    message = message,
                    code = status,
                    errorCode = errorCode,
                    temporaryToken = temporaryToken,
                    activeSessions = activeSessions
                )
            }
            Result.Error(
                message = errorMessage,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeouts are checked before IOException because SocketTimeoutException is itself an
            // IOException.
            val errorMessage = when {
                e is ConnectTimeoutException ||
                    e is SocketTimeoutException ||
                    e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }
}
