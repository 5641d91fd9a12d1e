package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ExpenseModel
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

class BusinessApi(
    private val client: HttpClient
) {

    // Lists expenses: sends the request, reads the response and maps success,
    // API errors and transport failures onto a Result.
    suspend fun listExpenses(): Result<List<ExpenseModel>> {
        return try {
            val response = client.get("https://api.example/api/v1/business/expenses") {
                parameter("limit", 50)
            }
            // Any 2xx status counts as success; every other status, 5xx included, is rethrown
            // below as ClientRequestException so the error body gets parsed.
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                val parsed = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(ExpenseModel.serializer())),
                    body
                )
                if (parsed.isSuccess) {
                    Result.Success(parsed.data ?: Unit as List<ExpenseModel>)
                } else {
                    // A blank API message is replaced by generic text; errorCode passes through as
                    // sent.
                    Result.Error(
                        message = parsed.message.ifBlank { "Something went wrong" },
                        errorCode = parsed.errorCode
                    )
                }
            } else {
                val responseText = try {
                    response.bodyAsText()
                } catch (bodyException: Exception) {
                    ""
                }
                // If the error body cannot be read, an empty string is embedded, so the handler
                // falls back to re-reading the response.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessionsList: List<ActiveSession>? = null

            try {
                // The exception message embeds the response body after `Text: "`
                val startTag = "Text: \""
                // If the tag is absent, substringAfter keeps the whole message, so the body is
                // re-read only when the message is empty.
                val jsonText = e.message.orEmpty().substringAfter(startTag)
                    .substringBeforeLast("\"")
                val bodyText = if (jsonText.isNotEmpty()) jsonText else e.response.bodyAsText()

                val jsonObj = appJson.decodeFromString(JsonObject.serializer(), bodyText)

                errorMessage = (jsonObj["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObj["errorCode"] as? JsonPrimitive)?.content

                val dataObj = jsonObj["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content

                val sessionsJsonArray = dataObj?.get("activeSessions")
                // activeSessions is decoded only when it is a JSON array; otherwise it stays null.
                if (sessionsJsonArray is JsonArray) {
                    activeSessionsList = appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        sessionsJsonArray
                    )
                }

            } catch (parseException: Exception) {
                // Only errorMessage is reset here; errorCode and temporaryToken keep any value
                // parsed before the failure.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            Result.Error(
                message = errorMessage,
                errorCode = errorCode,
                code = e.response.status.value,
                temporaryToken = temporaryToken,
                activeSessions = activeSessionsList
            )
        } catch (e: ServerResponseException) {
            // The reported code is always 500, whatever the actual server status.
            Result.Error("Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeouts are checked before IOException because SocketTimeoutException is an
            // IOException subclass.
            val errorMessage = when {
                e is ConnectTimeoutException ||
                        e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }
}
