/*
 * Sends one photo as multipart form data to the business upload endpoint and turns every outcome
 * into a Result, rethrowing only cancellation. A non-2xx status is rethrown as
 * ClientRequestException so that one handler can read the server's JSON error fields: message,
 * errorCode, data.temporaryToken and data.activeSessions. A 2xx body is decoded with appJson as an
 * ApiResponse envelope. Transport failures map to fixed user-facing messages.
 */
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Holds no state except the injected client.
 */
class BusinessApi(private val client: HttpClient) {

    /**
     * Uploads a customer photo to the image upload endpoint.
     *
     * @param photoFile The photo file as an AttachmentFile
     * @return Result with ImageUploadResponse on success
     */
    suspend fun uploadCustomerImage(
        photoFile: AttachmentFile
    ): Result<ImageUploadResponse> {
        return try {
            val response: HttpResponse = client.preparePost("https://api.shop.example/api/v1/business/upload") {
                // This only logs progress. totalBytes is null when the length is unknown, and the
                // log then prints "?".
                onUpload { sentBytes, totalBytes ->
                    Napier.d("Image upload progress: $sentBytes / ${totalBytes ?: "?"} bytes", tag = "ImageUpload")
                }
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // The part is named "photo", and its bytes and headers come unchanged
                            // from photoFile.
                            append(
                                key = "photo",
                                value = photoFile.data,
                                headers = photoFile.headers
                            )
                        }
                    )
                )
            }.execute()

            // Any non-2xx status is turned into a ClientRequestException and handled below
            if (response.status.value !in 200..299) {
                // A failed body read is swallowed so the status can still be reported. An empty
                // text makes the handler below read the body again.
                val errorText = try {
                    response.bodyAsText()
                } catch (bodyEx: Exception) {
                    ""
                }
                // This is caught by the ClientRequestException handler below, so a 5xx status from
                // this check also goes through JSON error parsing there rather than the
                // ServerResponseException branch.
                throw ClientRequestException(response, errorText)
            }

            val responseText = response.bodyAsText()

            // A malformed body throws a serialization exception, which is not an IOException, so
            // it ends in the generic "unexpected error" message.
            val apiResponse = appJson.decodeFromString<ApiResponse<ImageUploadResponse>>(responseText)

            if (apiResponse.isSuccess) {
                // A successful envelope with null data still counts as an error.
                apiResponse.data?.let { Result.Success(it) }
                    ?: Result.Error("Upload completed but no image data was returned.", errorCode = apiResponse.errorCode)
            } else {
                val errorMessage = apiResponse.message.ifBlank { "Something went wrong" }
                Result.Error(errorMessage, errorCode = apiResponse.errorCode)
            }

        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // This takes the text between `Text: "` and the last quote in the message. For
                // example, `... Text: "{"message":"x"}"` yields `{"message":"x"}`. If the marker
                // is missing, the whole message is used. The body is read again only when the
                // message is null or the extract is empty.
                val rawText = e.message
                    ?.substringAfter("Text: \"")
                    ?.substringBeforeLast("\"")
                    ?.ifEmpty { null }
                    ?: e.response.bodyAsText()

                // A body that is not a JSON object throws and falls through to the status-based
                // messages.
                val errorBody = appJson.decodeFromString<kotlinx.serialization.json.JsonObject>(rawText)
                // A missing or non-primitive message keeps "Request failed".
                errorMessage = (errorBody["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                    ?: errorMessage
                errorCode = (errorBody["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content

                val dataObj = errorBody["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // If an element fails to decode, the catch replaces errorMessage, but errorCode
                // and temporaryToken keep any values already read.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (parseEx: Exception) {
                // For example, status 429 with unparseable text gives "Too many requests. Please
                // try again later."
                errorMessage = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }

            Result.Error(errorMessage, statusCode, errorCode, temporaryToken, activeSessions)

        } catch (e: ServerResponseException) {
            // This reports 500 whatever the actual status was.
            Result.Error("Server error. Please try again later.", 500)

        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of becoming an error
            // result. This catch must stay ahead of the Exception catch.
            throw e

        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val errorMessage = when {
                // The timeout checks must come before the IOException check, because
                // SocketTimeoutException is an IOException.
                e is ConnectTimeoutException ||
                        e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // No status code is attached for transport or unexpected failures.
            Result.Error(errorMessage)
        }
    }
}
