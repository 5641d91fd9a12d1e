/*
 * Fetches the staff list over HTTP and wraps the outcome in a Result. listStaff runs inside
 * safeApiCall: any non-2xx status is rethrown as a ClientRequestException carrying the body text,
 * which safeApiCall parses for message, errorCode, temporaryToken and activeSessions. A 2xx body
 * is decoded as an ApiResponse envelope, and its isSuccess flag picks Success or Error. Other
 * exceptions become an Error with a fixed message, except cancellation, which is rethrown.
 */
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

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Staff listing call of BusinessApi: it requests the staff list, turns
// successful and failed responses into a Result, and maps transport and
// server errors to friendly messages.
class BusinessApi(
    private val client: HttpClient
) {
    suspend fun listStaff(): Result<List<StaffMemberModel>> = safeApiCall {
        val response = client.get("https://api.example/api/v1/business/staff") {
            parameter("limit", 50)
        }
        // Any status outside 200..299, including 5xx, takes this path, so the failure reaches
        // safeApiCall's ClientRequestException branch along with its status code.
        if (response.status.value !in 200..299) {
            // An unreadable error body still yields a ClientRequestException
            val errorText = try {
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }
            // The body text goes into the exception text so safeApiCall can recover it from the
            // exception message.
            throw ClientRequestException(response, errorText)
        }
        val body = appJson.decodeFromString<ApiResponse<List<StaffMemberModel>>>(response.bodyAsText())
        // A successful envelope with null data yields an empty list, and a failed one with a blank
        // message gets the generic text.
        if (body.isSuccess) Result.Success(body.data ?: emptyList())
        else Result.Error(body.message.ifBlank { "Something went wrong" }, errorCode = body.errorCode)
    }
}

/**
 * Being inline lets the block's suspend calls run inside this suspend function even though the
 * lambda type is not suspend.
 */
private suspend inline fun <T> safeApiCall(block: () -> Result<T>): Result<T> {
    return try {
        block()
    } catch (e: ClientRequestException) {
        var message = "Request failed"
        var errorCode: String? = null
        var tempToken: String? = null
        var sessions: List<ActiveSession>? = null

        try {
            // Keeps the text between the first `Text: "` and the last quote of the exception
            // message; if that is empty, the response body is read again.
            val text = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
            val raw = text.ifEmpty { e.response.bodyAsText() }
            val json = appJson.decodeFromString<JsonObject>(raw)
            message = (json["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (json["errorCode"] as? JsonPrimitive)?.content
            val data = json["data"] as? JsonObject
            tempToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            sessions = (data?.get("activeSessions") as? JsonArray)?.let {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
            }
        } catch (parseEx: Exception) {
            // A body that isn't a JSON object gets a message chosen from the status, e.g. 429
            // gives the rate-limit text; fields read before the failure keep their values.
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                429 -> "Too many requests. Please try again later."
                408 -> "Request timed out."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        // code carries the real HTTP status, e.g. 404, not a fixed value.
        Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = tempToken,
            activeSessions = sessions
        )
    } catch (e: ServerResponseException) {
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        // Rethrown so cancelling the caller's coroutine is not turned into an Error.
        if (e is CancellationException) throw e
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        // Timeout types are checked before IOException because SocketTimeoutException is an
        // IOException and would otherwise get the network message.
        val errorMessage = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."

            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(errorMessage)
    }
}
