package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.AuthData
import com.welsalia.rensaren.data.model.RegisterRequest
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class AuthApi(private val client: HttpClient) {

    /**
     * Posts the registration as multipart form data. Failures come back as Result.Error rather
     * than being thrown.
     */
    suspend fun register(request: RegisterRequest): Result<AuthData> {
        return try {
            val response = client.post("https://api.example/api/v1/auth/register") {
                setBody(MultiPartFormDataContent(formData { registerFormData(request) }))
            }
            // Any non-2xx response is handled by the ClientRequestException branch below.
            if (response.status.value !in 200..299) {
                // Reading the body is best effort: if it fails, the text is empty and the error
                // path still runs.
                val responseText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
            val body = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<AuthData>>(body)
            if (apiResponse.isSuccess) {
                apiResponse.data?.let { Result.Success(it) }
                    ?: Result.Success(Unit as AuthData)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            var msg = "Request failed"
            var code: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            
            try {
                // The exception message carries the response body as: Text: "..."
                val jsonBody = (e.message ?: "").substringAfter("Text: \"").substringBeforeLast('"')
                    .let { if (it.isEmpty()) e.response.bodyAsText() else it }
                // Without the Text marker, substringAfter keeps the whole message, so decoding can
                // fail and fall to the status messages below. The body is reread only when the
                // extracted text is empty.
                val errorResponse = appJson.decodeFromString<JsonObject>(jsonBody)
                msg = (errorResponse["message"] as? JsonPrimitive)?.content ?: msg
                code = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                
                // The data fields are optional and stay null when absent. They are passed to
                // Result.Error so the caller can act on a temporary token or the active sessions.
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (data?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (ex: Exception) {
                // This runs only when parsing fails. Values parsed before the failure are kept,
                // such as code when only activeSessions fails to decode.
                msg = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            
            Result.Error(message = msg, httpStatus = e.response.status.value, errorCode = code, temporaryToken = temporaryToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            // Every server-side failure is reported as 500, whatever the actual status.
            Result.Error(
                message = "Server error. Please try again later.",
                httpStatus = 500
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", tag = "ApiClient", throwable = e)
            val friendly = when {
                // The timeout cases must stay above the IOException case so they get their own
                // message.
                e is ConnectTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is SocketTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is HttpRequestTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                // Catching cancellation here returns an Error instead of letting it propagate.
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = friendly)
        }
    }

}
