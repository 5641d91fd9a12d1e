/*
 * Wraps the business endpoints and the business-scoped profile fetch, turning every HTTP call into
 * a Result rather than letting it throw. Each public method builds its request on the shared
 * HttpClient and hands it to safeCall, which checks the status, decodes the ApiResponse envelope
 * and unwraps its data. Non-2xx replies become ClientRequestException and go to clientError, which
 * reads message, errorCode, a temporary token and active sessions from the JSON body, or falls
 * back to status-based text. Other failures are logged and mapped to user-facing messages by
 * unexpectedError, while cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BusinessProfileRequest
import com.welsalia.rensaren.data.model.BusinessSummary
import com.welsalia.rensaren.data.model.UserModel
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

// Missing state and GST number are sent as explicit nulls; a missing request id is left out.
private fun BusinessProfileRequest.payload(): JsonObject = buildJsonObject {
    put("name", name)
    put(
        "shop",
        buildJsonObject {
            put("name", shop.name)
            put("address", shop.address)
            put("state", shop.state?.let(::JsonPrimitive) ?: JsonNull)
            put("gstNumber", shop.gstNumber?.let(::JsonPrimitive) ?: JsonNull)
        },
    )
    requestId?.let { put("requestId", it) }
}

class BusinessesApi(private val client: HttpClient) {

    /**
     * Routes for a single business append /{id} to this path.
     */
    private val base = "${Constants.API_V1}/businesses"

    suspend fun list(): Result<List<BusinessSummary>> = safeCall {
        client.get(base)
    }

    suspend fun create(request: BusinessProfileRequest): Result<UserModel> = safeCall {
        client.post(base) {
            contentType(ContentType.Application.Json)
            // Both create and update send the JSON built by payload(), so the two calls send the
            // same field shape.
            setBody(request.payload())
        }
    }

    suspend fun update(id: String, request: BusinessProfileRequest): Result<UserModel> = safeCall {
        client.patch("$base/$id") {
            contentType(ContentType.Application.Json)
            setBody(request.payload())
        }
    }

    suspend fun uploadLogo(id: String, image: AttachmentFile): Result<UserModel> = safeCall {
        client.put("$base/$id/logo") {
            // No content type is set here because the multipart content supplies its own, with the
            // boundary; the callback adds the one image part.
            setBody(MultiPartFormDataContent(formData(UploadLogoFormLambda(image))))
        }
    }

    suspend fun removeLogo(id: String): Result<UserModel> = safeCall {
        client.delete("$base/$id/logo")
    }

    /**
     * Fetches the user's profile, scoped to the business given in the
     * `X-Business-Id` header.
     */
    suspend fun profile(id: String): Result<UserModel> = safeCall {
        client.get("${Constants.API_V1}/auth/profile") {
            header("X-Business-Id", id)
        }
    }

    // Any non-2xx response is rethrown as ClientRequestException so its body can be parsed for error details.
    private suspend inline fun <reified T> safeCall(crossinline block: suspend () -> HttpResponse): Result<T> =
        try {
            val httpResponse = block()
            // This covers 5xx as well, so server errors returned as responses reach clientError
            // with their real status rather than the ServerResponseException branch.
            if (httpResponse.status.value !in 200..299) {
                // A failure to read the body must not hide the HTTP error, so it is swallowed and
                // the exception is still thrown.
                val responseText = try {
                    httpResponse.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw ClientRequestException(httpResponse, responseText)
            }
            // T is reified, so the serializer for the caller's concrete data type is resolved at
            // each call site.
            val response = appJson.decodeFromString<ApiResponse<T>>(httpResponse.bodyAsText())
            if (response.isSuccess) {
                // A successful envelope with null data yields Success(Unit), cast unchecked to
                // Result<T>.
                @Suppress("UNCHECKED_CAST")
                response.data?.let { Result.Success(it) }
                    ?: Result.Success(Unit) as Result<T>
            } else {
                // No HTTP code is set because the status was 2xx; only the envelope's failure flag
                // led here.
                Result.Error(
                    message = response.message.ifBlank { "Something went wrong" },
                    errorCode = response.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Must come before the generic Exception catch so coroutine cancellation propagates
            // instead of becoming an error result.
            throw e
        } catch (e: ClientRequestException) {
            clientError(e)
        } catch (e: ServerResponseException) {
            // The message and code 500 are fixed here, whatever the actual 5xx status was.
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            // Network, timeout and JSON decoding failures all end up here.
            unexpectedError(e)
        }

    private suspend fun <T> clientError(e: ClientRequestException): Result<T> {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // The exception message embeds the response body as: Text: "<body>"
            val raw = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"")
            // If the marker is missing, raw is the whole exception message and goes to the decoder
            // as is; the body is re-read only when raw is empty.
            val text = raw.ifEmpty { e.response.bodyAsText() }
            // Example: {"message":"Code expired","errorCode":"E1"} gives that message and
            // errorCode, with token and sessions left null.
            val errorBody = appJson.decodeFromString<JsonObject>(text)
            // Safe casts skip missing or non-primitive fields, so the default message stays.
            message = (errorBody["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (errorBody["errorCode"] as? JsonPrimitive)?.content
            val data = errorBody["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (data?.get("activeSessions") as? JsonArray)
                ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
        } catch (_: Exception) {
            // Only message is overwritten here; fields assigned before the failing step keep their
            // values. Example: an HTML 403 page fails decoding, so the message becomes "Access
            // denied." and errorCode stays null.
            message = when (val status = e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status $status"
            }
        }
        // code always carries the real HTTP status.
        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    }

    private fun <T> unexpectedError(e: Exception): Result<T> {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // Timeout types are checked before IOException because SocketTimeoutException is itself an
        // IOException.
        val message = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."

            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        // No HTTP code or errorCode is set because no usable response exists.
        return Result.Error(message = message)
    }
}
