package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.ImageUploadResponse
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/**
 * Wraps the business endpoints on the given client. Failures come back as Result.Error instead of
 * being thrown, except for cancellation.
 */
class BusinessApi(private val client: HttpClient) {

    companion object {
        private const val BASE_URL = "https://backend.example/api/v1"
    }

    /**
     * Uploads a customer photo as multipart form data and maps the outcome to a [Result].
     */
    suspend fun uploadCustomerImage(photoFile: AttachmentFile): Result<ImageUploadResponse> {
        return try {
            val resp = client.post("$BASE_URL/business/upload") {
                onUpload { _, _ -> }
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append("file", photoFile.data, Headers.build {
                                append(HttpHeaders.ContentDisposition, "form-data; name=\"file\"; filename=\"${photoFile.name}\"")
                                append(HttpHeaders.ContentType, photoFile.type)
                            })
                        },
                    ),
                )
            }
            // Only 2xx bodies are decoded as ApiResponse. Every other status is handled in the
            // else branch.
            if (resp.status.value in 200..299) {
                val text = resp.bodyAsText()
                val api = appJson.decodeFromString<ApiResponse<ImageUploadResponse>>(text)
                // A 2xx reply can still report failure in its body. That Error carries the
                // server's errorCode but no statusCode.
                if (api.isSuccess()) {
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    Result.Success(api.data ?: Unit as ImageUploadResponse)
                } else {
                    Result.Error(
                        message = api.message.ifBlank { "Something went wrong" },
                        errorCode = api.errorCode
                    )
                }
            } else {
                // If the body cannot be read, the exception gets empty text, and the handler below
                // reads the response again.
                val t = try { resp.bodyAsText() } catch (_: Exception) { "" }
                // Any non-2xx status, 5xx included, is rethrown as ClientRequestException so one
                // handler parses its JSON error body.
                throw ClientRequestException(resp, t)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of becoming an Error.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message; fall back to reading the response.
                val raw = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                // substringAfter returns the whole message when the marker is absent. Text that is
                // not JSON fails to parse and falls to the status-based message.
                val responseBody = if (raw.isNotEmpty()) raw else e.response.bodyAsText()
                val errorJson = appJson.decodeFromString<JsonObject>(responseBody)
                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorJson["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val sessionsArray = dataObj?.get("activeSessions") as? JsonArray
                activeSessions = sessionsArray?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
            } catch (parseEx: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(
                message = message,
                statusCode = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            Result.Error(message = "Server error. Please try again later.", statusCode = 500)
        } catch (e: Exception) {
            // Only errors outside the HTTP status handlers are logged.
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val message = when (e) {
                is SocketTimeoutException, is HttpRequestTimeoutException, is ConnectTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = message)
        }
    }

}
