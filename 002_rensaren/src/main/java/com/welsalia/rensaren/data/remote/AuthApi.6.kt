package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.SendOtpRequest
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class AuthApi(private val client: HttpClient) {

    suspend fun sendOtp(phone: String): Result<Unit> {
        return try {
            val response = client.post("https://shop-api.example/api/v1/auth/send-otp") {
                contentType(ContentType.Application.Json)
                setBody(SendOtpRequest(phone))
            }
            val status = response.status.value
            if (status in 200..299) {
                val text = response.bodyAsText()
                val body = appJson.decodeFromString(ApiResponse.serializer(Unit.serializer()), text)
                if (body.isSuccess) {
                    // A success response with no data still counts as success.
                    Result.Success(body.data ?: Unit)
                } else {
                    // A blank server message is replaced so the caller never shows empty text.
                    Result.Error(body.message.ifBlank { "Something went wrong" }, errorCode = body.errorCode)
                }
            } else {
                // If the body can't be read, the error text is empty rather than the exception
                // escaping.
                val text = try { response.bodyAsText() } catch (_: Exception) { "" }
                // Every non-2xx status, 5xx included, is rethrown here so that one handler below
                // parses the error body and keeps the real status code.
                throw ClientRequestException(response, text)
            }
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<com.welsalia.rensaren.data.model.ActiveSession>? = null

            val captured: String? = try {
                val msg = e.message.orEmpty()
                // The response body is read back out of the exception message, after its `Text: "`
                // marker. The response is only re-read when this comes out empty.
                val extracted = msg.substringAfter("Text: \"").substringBeforeLast("\"")
                extracted.takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
            } catch (_: Exception) { null }

            var extracted = false
            if (captured != null) {
                try {
                    val errorBody = appJson.decodeFromString(kotlinx.serialization.json.JsonObject.serializer(), captured)
                    // A missing or non-primitive "message" keeps the default "Request failed".
                    errorMessage = (errorBody["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: errorMessage
                    errorCode = (errorBody["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                    val dataObj = errorBody["data"] as? kotlinx.serialization.json.JsonObject
                    temporaryToken = (dataObj?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)?.content
                    (dataObj?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let { array ->
                        activeSessions = appJson.decodeFromJsonElement(ListSerializer(com.welsalia.rensaren.data.model.ActiveSession.serializer()), array)
                    }
                    // This is set only after every field parses. If any step fails, the
                    // status-based message below is used, but fields filled before the failure
                    // keep their values.
                    extracted = true
                } catch (_: Exception) {
                    // JSON parsing failed, will use fallback messages
                }
            }

            if (!extracted) {
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(errorMessage, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: io.ktor.client.plugins.ServerResponseException) {
            // This always reports 500, whatever the actual status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val friendly = when (e) {
                is io.ktor.client.network.sockets.ConnectTimeoutException,
                is java.net.SocketTimeoutException,
                is io.ktor.client.plugins.HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is java.io.IOException -> "Network error. Please check your connection."
                is kotlinx.coroutines.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Transport failures carry no status code, only the friendly message.
            Result.Error(friendly)
        }
    }

}
