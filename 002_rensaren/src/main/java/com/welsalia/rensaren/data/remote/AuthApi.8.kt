package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AuthApi(private val client: HttpClient) {


    // Posts to the logout endpoint and maps the response or any failure to a Result.
    suspend fun logout(): Result<Unit> {
        return try {

            val response = client.post("https://api.example/api/v1/auth/logout")

            // Any non-2xx response is turned into a ClientRequestException carrying its body
            if (response.status.value !in 200..299) {
                // If the body cannot be read, an empty text is used so the status still produces
                // an error.
                val failedText = try {
                    response.bodyAsText()
                } catch (bodyException: Exception) {
                    ""
                }
                throw ClientRequestException(response, failedText)
            }

            val responseText = response.bodyAsText()

            // Malformed JSON throws a serialization error, which is not an IOException and so ends
            // up as the generic unexpected-error message.
            val responseDeserialized = appJson.decodeFromString<ApiResponse<Unit>>(responseText)

            if (responseDeserialized.isSuccess()) {
                // A missing data field still counts as success for Unit.
                Result.Success(responseDeserialized.data ?: Unit)
            } else {
                val message = if (responseDeserialized.message.isBlank())
                    "Something went wrong"
                else responseDeserialized.message

                Result.Error(
                    message = message,
                    errorCode = responseDeserialized.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            // Handling error responses
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var tokenFromJson: String? = null

            var activeSessionList: List<ActiveSession>? = null
            try {
                // The ClientRequestException message embeds the body as Text: "...", so it is cut
                // out here. If that marker is missing, substringAfter keeps the whole message,
                // which then fails to parse and falls to the status-based message below.
                val cleanText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")

                val errorJson = cleanText.takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                val errorResponse = appJson.decodeFromString<JsonObject>(errorJson)
                errorMessage = errorResponse["message"]?.let { it as? JsonPrimitive }?.content ?: errorMessage
                errorCode = errorResponse["errorCode"]?.let { it as? JsonPrimitive }?.content

                // errorResponse["data"] holds the session/security info
                val data = errorResponse["data"] as? JsonObject
                tokenFromJson = data?.get("temporaryToken")?.let { it as? JsonPrimitive }?.content


                // Handle activeSessions list
                activeSessionList = data?.get("activeSessions")?.let { sessionsJson ->
                    if (sessionsJson is JsonArray) {
                        // A malformed session entry throws and sends control to the status-based
                        // fallback.
                        appJson.decodeFromJsonElement(
                            ListSerializer(ActiveSession.serializer()),
                            sessionsJson
                        )
                    } else null
                }

                // Returning inside the try means a failure at any parsing step lands in the
                // fallback, which still carries any errorCode, token or sessions already read.
                return Result.Error(
                    message = errorMessage,
                    code = e.response.status.value,
                    errorCode = errorCode,
                    temporaryToken = tokenFromJson, // Populated from 'data'
                    activeSessions = activeSessionList
                )
            } catch (parseException: Exception) {
                // This replaces any message parsed from the body before the failure.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
                return Result.Error(
                    message = errorMessage,
                    code = e.response.status.value,
                    errorCode = errorCode,
                    temporaryToken = tokenFromJson,
                    activeSessions = activeSessionList,
                )
            }
        } catch (e: ServerResponseException) {
            // The code is always reported as 500, whatever the actual server status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")

            // SocketTimeoutException is an IOException, so the timeout branch must stay before the
            // IOException branch.
            val msg = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."

                is IOException ->
                    "Network error. Please check your connection."

                is CancellationException ->
                    "Request was cancelled."

                else ->
                    "An unexpected error occurred. Please try again."
            }

            Result.Error(msg)
        }
    }


}
