package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ReportPage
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ReportsApi(
    private val client: HttpClient,
    private val base: String
) {
    // Fetches one page of report rows and turns the response, or any failure in it, into a Result.
    suspend fun rows(
        id: String,
        page: Int,
        sort: String,
        direction: String
    ): Result<ReportPage> = try {
        val response = client.get("$base/$id/rows") {
            parameter("page", page)
            parameter("sort", sort)
            parameter("direction", direction)
        }
        if (response.status.value in 200..299) {
            val body = response.bodyAsText()
            val parsed = appJson.decodeFromString(ApiResponse.serializer(ReportPage.serializer()), body)
            if (parsed.isSuccess) Result.Success(parsed.data ?: Unit as ReportPage)
            else Result.Error(parsed.message.ifBlank { "Something went wrong" }, errorCode = parsed.errorCode)
        } else {
            // Non-2xx answers are rethrown as client errors so the handler below reads their body
            val responseText = try {
                // An unreadable body becomes empty text, so the handler reads the response again.
                response.bodyAsText()
            } catch (readError: Exception) {
                ""
            }
            // Every non-2xx status, 5xx included, is rethrown here, so it is handled by the
            // client-error branch rather than the server-error one.
            throw ClientRequestException(response, responseText)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of the cancellation becoming an
        // error result.
        throw e
    } catch (e: ClientRequestException) {
        var msg = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // Ktor puts the response text in the message after `Text: "`. If that marker is
            // missing, the whole message is kept and JSON parsing fails into the status fallback.
            // Only an empty extract reads the body again.
            val errorBody = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            val errJson = appJson.decodeFromString(JsonObject.serializer(), errorBody)
            msg = (errJson["message"] as? JsonPrimitive)?.content ?: msg
            errorCode = (errJson["errorCode"] as? JsonPrimitive)?.content
            val dataObj = errJson["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            // Stays null when the field is absent or is not an array.
            activeSessions = dataObj?.get("activeSessions")?.let {
                if (it is JsonArray) appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                else null
            }
        } catch (parseError: Exception) {
            // Any parse failure replaces only the message. errorCode and temporaryToken keep
            // whatever was read before the failure.
            msg = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        Result.Error(msg, e.response.status.value, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        // Always reports 500, whatever the actual status.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        val msg = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException ->
                "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(msg)
    }
}
