package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Requests go to "$base/$id", so base is expected without a trailing slash.
 */
class ReportsApi(
    private val client: HttpClient,
    private val base: String
) {

    /** Fetch the current state of one report run. */
    suspend fun status(id: String): Result<ReportRun> {
        return try {
            val response = client.get("$base/$id")
            // Every non-2xx status, 5xx included, is rethrown as ClientRequestException and
            // handled by clientError, so the 500 branch only sees exceptions raised inside the
            // client.
            when (response.status.value) {
                in 200..299 -> parseReport(response.bodyAsText())
                else -> throw ClientRequestException(response, response.errorText())
            }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the generic Exception catch, or a cancelled
            // coroutine would return an error result instead of stopping.
            throw e
        } catch (e: ClientRequestException) {
            clientError(e)
        } catch (e: ServerResponseException) {
            // The code is reported as 500 whatever the real status was.
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // In friendlyMessage the timeout types are checked before IOException because
            // SocketTimeoutException is an IOException.
            Result.Error(message = friendlyMessage(e))
        }
    }

    /**
     * A body that cannot be read yields "", so the caller still throws with a status.
     */
    private suspend fun HttpResponse.errorText(): String =
        try {
            bodyAsText()
        } catch (_: Exception) {
            ""
        }

    private fun parseReport(text: String): Result<ReportRun> {
        val parsed = appJson
            .decodeFromString(ApiResponse.serializer(ReportRun.serializer()), text)
        return if (parsed.isSuccess()) Result.Success(parsed.data ?: Unit as ReportRun)
        else Result.Error(
            message = parsed.message.ifBlank { "Something went wrong" },
            errorCode = parsed.errorCode
        )
    }

    private suspend fun clientError(e: ClientRequestException): Result<ReportRun> {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        // Without the "Text: \"" marker, substringAfter keeps the whole message, so the body is
        // read only when that text is empty.
        try {
            // Prefer the body text carried in the exception message, else read the response body.
            val text = e.message.orEmpty().substringAfter("Text: \"")
                .substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
            val json = appJson.decodeFromString(JsonObject.serializer(), text)
            message = json["message"]?.primitiveContent() ?: message
            errorCode = json["errorCode"]?.primitiveContent()
            val dataObj = json["data"] as? JsonObject
            temporaryToken = dataObj?.get("temporaryToken")?.primitiveContent()
            activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
            }
        } catch (_: Exception) {
            // Fields parsed before a failure (errorCode, temporaryToken) are kept; only the
            // message switches to the status text.
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        // code is always the HTTP status, even when the body parsed.
        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    }

    /**
     * Objects and arrays give null.
     */
    private fun JsonElement.primitiveContent(): String? =
        (this as? JsonPrimitive)?.content

    /** Turns an exception into a message for the user. */
    private fun friendlyMessage(e: Exception): String = when (e) {
        is ConnectTimeoutException,
        is SocketTimeoutException,
        is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
        is IOException -> "Network error. Please check your connection."
        is CancellationException -> "Request was cancelled."
        else -> "An unexpected error occurred. Please try again."
    }
}
