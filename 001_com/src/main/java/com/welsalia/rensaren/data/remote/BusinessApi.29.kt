package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(private val client: HttpClient) {
    // Fetches the day book for a date range and maps success, server and client failures onto a Result.
    suspend fun getDayBook(start: String, end: String): Result<DayBookModel> = try {
        val httpResponse = client.get {
            url("https://api.shop.example/api/v1/business/day-book")
            parameter("start", start)
            parameter("end", end)
        }
        if (httpResponse.status.value in 200..299) {
            val responseText = httpResponse.bodyAsText()
            val response = appJson.decodeFromString<ApiResponse<DayBookModel>>(responseText)
            // A success without data falls back to Unit; that cast fails and ends in the generic error branch.
            if (response.isSuccess) Result.Success(response.data ?: Unit as DayBookModel)
            else Result.Error(response.message.ifBlank { "Something went wrong" }, errorCode = response.errorCode)
        } else {
            // Reading the body can fail too; an empty text still lets the status be reported
            // below.
            val text = try { httpResponse.bodyAsText() } catch (e: Exception) { "" }
            // Every non-2xx status, 5xx included, is thrown here and handled by the
            // ClientRequestException branch.
            throw ClientRequestException(httpResponse, text)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an error result.
        throw e
    } catch (e: ClientRequestException) {
        var errorMessage = "Request failed"; var errorCode: String? = null; var tempToken: String? = null; var sessions: List<ActiveSession>? = null
        try {
            // The exception message carries the body as Text: "…"; the part between the first
            // marker and the last quote is taken, e.g. Text: "{"message":"x"}" gives
            // {"message":"x"}. Without the marker the whole message is kept.
            val responseText = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
            val json = appJson.decodeFromString<JsonObject>(responseText)
            errorMessage = (json["message"] as? JsonPrimitive)?.content ?: errorMessage
            errorCode = (json["errorCode"] as? JsonPrimitive)?.content
            val dataObj = json["data"] as? JsonObject
            tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            // Sessions are decoded only when data.activeSessions is a JSON array.
            sessions = (dataObj?.get("activeSessions") as? JsonArray)?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }
        } catch (ex: Exception) {
            // A body that is not a JSON object ends here; the message then follows the status,
            // while fields set before the failure are kept.
            errorMessage = when (e.response.status.value) { 401 -> "Unauthorized. Please check your credentials."; 403 -> "Access denied."; 404 -> "Resource not found."; 429 -> "Too many requests. Please try again later."; 408 -> "Request timed out."; else -> "Request failed with status ${e.response.status.value}" }
        }
        Result.Error(errorMessage, e.response.status.value, errorCode, tempToken, sessions)
    } catch (e: ServerResponseException) {
        // Reported as 500 whatever the actual status.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        val errorMessage = when (e) {
            is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                "Request timed out. Please check your internet connection."

            is IOException ->
                "Network error. Please check your connection."

            is CancellationException ->
                "Request was cancelled."

            else ->
                "An unexpected error occurred. Please try again."
        }
        Result.Error(errorMessage)
    }
}
