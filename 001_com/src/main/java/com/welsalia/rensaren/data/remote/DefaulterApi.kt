/*
 * Wraps five REST calls on the defaulter endpoints of a Ktor HttpClient and turns failures into
 * Result.Error values instead of exceptions, except coroutine cancellation, which is rethrown.
 * Each method builds its request, decodes a 2xx body through appJson as an ApiResponse envelope
 * and maps its isSuccess flag to Success or Error. Any other status is rethrown as a
 * ClientRequestException so one handler can pull message, errorCode and the temporaryToken and
 * activeSessions fields of data from the error JSON, falling back to fixed texts per status.
 * Transport and decoding failures are logged through Napier and become friendly messages. The
 * class holds no state beyond the injected client.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.AddDefaulterRequest
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.StatusUpdateRequest
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds only the client; the base path comes from Constants.API_V1 and decoding from the shared
 * appJson, so a change to the envelope format affects all five methods at once.
 */
class DefaulterApi(private val client: HttpClient) {

    /**
     * Fetches one page of defaulters filtered by status; a bare call sends status=all, page=1 and
     * limit=20 as query parameters.
     */
    suspend fun listDefaulters(
        status: String = "all",
        page: Int = 1,
        limit: Int = 20
    ): Result<List<DefaulterModel>> {
        // The catches below are ordered from most to least specific, because the final Exception
        // branch would otherwise take cancellation and the HTTP error types too.
        return try {
            val response = client.get("${Constants.API_V1}/defaulters") {
                parameter("status", status)
                parameter("page", page)
                parameter("limit", limit)
            }
            // Only 2xx statuses are decoded as the success envelope; a 2xx body that is not valid
            // ApiResponse JSON throws during decoding and ends in the generic branch as an
            // unexpected error.
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(DefaulterModel.serializer())),
                    response.bodyAsText()
                )
                // A 2xx reply can still report failure through isSuccess; that case yields an
                // Error with no HTTP status, only the server's message and errorCode.
                if (apiResponse.isSuccess) {
                    // Missing data falls back to an empty list
                    Result.Success(apiResponse.data ?: emptyList())
                } else {
                    // A blank server message, such as "" or "  ", is replaced by the generic text,
                    // so this branch never returns a blank message.
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // Reading the body can itself fail; the empty-string fallback keeps that failure
                // from replacing the status-based handling below.
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                // Every non-2xx status, 3xx and 5xx included, becomes a ClientRequestException
                // here, so a 503 reports status 503 with the server's message rather than reaching
                // the ServerResponseException branch.
                throw io.ktor.client.plugins.ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            // Cancellation must escape before the generic catch, otherwise a cancelled coroutine
            // would be reported as an ordinary Error result instead of propagating.
            throw e
        } catch (e: ClientRequestException) {
            // Defaults for when the error body cannot be parsed or lacks fields; a parse failure
            // replaces only message, and any fields already read keep their values.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The response text is embedded in the exception message; read the body only if it is missing
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                // The extraction above cuts after the first Text: " marker and before the last
                // quote, so Text: "{"message":"Bad id"}" gives {"message":"Bad id"}; without the
                // marker substringAfter keeps the whole message, which then usually fails to
                // parse. JSON that is not an object also throws here.
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                // Fields are read only as JSON primitives; a missing or nested message keeps
                // "Request failed", and since JsonNull is a primitive, "message": null yields the
                // text null.
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                // temporaryToken and activeSessions are looked for only inside a data object; if
                // data is absent or not an object, both stay null.
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // Sessions are decoded strictly; one malformed entry throws, which sends control
                // to the catch and overwrites message with the status text while errorCode and
                // temporaryToken already read are kept.
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                }
            } catch (parseError: Exception) {
                // Status table used only on parse failure: 401, 403, 404, 408 and 429 get fixed
                // texts and anything else names the code, so a 418 becomes "Request failed with
                // status 418".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // The HTTP status is passed with the parsed fields, so callers can branch on the
            // status and on the extra data the server returned.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Reached only if the client itself raises ServerResponseException, because non-2xx
            // responses checked above are already rethrown as ClientRequestException; the code
            // reported is fixed at 500 whatever the real status.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Everything else, including envelope decoding failures of a 2xx body, is logged with
            // its stack trace under the ApiClient tag before being mapped.
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeout types are checked before IOException because SocketTimeoutException is an
            // IOException subclass and would otherwise get the generic network text.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // No status or errorCode is attached here, so callers see only the message.
            Result.Error(friendlyMessage)
        }
    }

    /**
     * Creates a defaulter by posting multipart form data built from the request by
     * AddDefaulterFormData, then decodes the returned record from the envelope's data.
     */
    suspend fun addDefaulter(request: AddDefaulterRequest): Result<DefaulterModel> {
        return try {
            val response = client.post("${Constants.API_V1}/defaulters") {
                // MultiPartFormDataContent supplies its own multipart content type with a
                // boundary, so no contentType call is made here, unlike updateStatus.
                setBody(MultiPartFormDataContent(formData(AddDefaulterFormData(request))))
            }
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(DefaulterModel.serializer()),
                    response.bodyAsText()
                )
                if (apiResponse.isSuccess) {
                    // Missing data falls back to Unit, which only fits Unit-typed results
                    Result.Success(apiResponse.data ?: Unit as DefaulterModel)
                } else {
                    // The envelope's errorCode is forwarded unchanged and may be null; no HTTP
                    // status is attached because the reply was 2xx.
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                // The body text is handed to the exception so its message carries it for the Text:
                // extraction in the catch below.
                throw io.ktor.client.plugins.ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The response text is embedded in the exception message; read the body only if it is missing
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                // If the server sent an empty body, the extracted text is empty, so the body is
                // read again from the response; an empty result then fails parsing and the status
                // table supplies the message.
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                }
            } catch (parseError: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // Same error shape as in the list call: message, HTTP status, then the optional
            // errorCode, temporaryToken and activeSessions.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

    /**
     * Fetches one defaulter; the id is concatenated into the path as given, so it must already be
     * a single path segment.
     */
    suspend fun getDefaulter(id: String): Result<DefaulterModel> {
        return try {
            val response = client.get("${Constants.API_V1}/defaulters/" + id)
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(DefaulterModel.serializer()),
                    response.bodyAsText()
                )
                if (apiResponse.isSuccess) {
                    // Missing data falls back to Unit, which only fits Unit-typed results
                    Result.Success(apiResponse.data ?: Unit as DefaulterModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // For an unknown id returning 404, an unparseable error body ends as "Resource not
                // found." with status 404, while a parsed body lacking message gives "Request
                // failed" instead.
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                throw io.ktor.client.plugins.ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The response text is embedded in the exception message; read the body only if it is missing
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                }
            } catch (parseError: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // The status is kept even when the message came from the fallback table, so callers
            // can still distinguish a 404 from other failures.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

    /**
     * Changes a defaulter's status with a PATCH to the id's status sub-path, sending a
     * StatusUpdateRequest body and decoding the updated record from the envelope.
     */
    suspend fun updateStatus(id: String, status: String): Result<DefaulterModel> {
        return try {
            val response = client.patch("${Constants.API_V1}/defaulters/" + id + "/status") {
                // The JSON content type tells the client how to serialize the StatusUpdateRequest
                // object; that needs a JSON content converter installed on the client, which this
                // class does not configure.
                contentType(ContentType.Application.Json)
                setBody(StatusUpdateRequest(status = status))
            }
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(DefaulterModel.serializer()),
                    response.bodyAsText()
                )
                if (apiResponse.isSuccess) {
                    // Missing data falls back to Unit, which only fits Unit-typed results
                    Result.Success(apiResponse.data ?: Unit as DefaulterModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // Same empty-string fallback as elsewhere, so an unreadable body still leads to
                // the status-based message.
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                throw io.ktor.client.plugins.ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The response text is embedded in the exception message; read the body only if it is missing
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                }
            } catch (parseError: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // The status text is not checked locally; a value the server rejects comes back
            // through this branch with the server's message and errorCode.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

    /**
     * Searches defaulters by free text sent as q on the separate search endpoint, with the same
     * paging defaults and list envelope as listDefaulters.
     */
    suspend fun searchDefaulters(
        query: String,
        page: Int = 1,
        limit: Int = 20
    ): Result<List<DefaulterModel>> {
        return try {
            val response = client.get("${Constants.API_V1}/search") {
                // parameter URL-encodes the value, so spaces or & in the text reach the server as
                // part of q; a blank query is still sent.
                parameter("q", query)
                parameter("page", page)
                parameter("limit", limit)
            }
            if (response.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(DefaulterModel.serializer())),
                    response.bodyAsText()
                )
                // With success and no data the result is an empty list, so callers cannot tell a
                // null data field from an empty page.
                if (apiResponse.isSuccess) {
                    // Missing data falls back to an empty list
                    Result.Success(apiResponse.data ?: emptyList())
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                throw io.ktor.client.plugins.ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in the other methods, so a cancelled search never
            // produces an Error result.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The response text is embedded in the exception message; read the body only if it is missing
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                }
            } catch (parseError: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // The search error carries the same optional session fields as the other calls, since
            // all five share this parsing.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Only the mapped text is returned; the original exception is visible only in the
            // Napier log above.
            Result.Error(friendlyMessage)
        }
    }
}
