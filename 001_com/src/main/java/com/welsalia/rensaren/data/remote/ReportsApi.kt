/*
 * Wraps the report-run HTTP endpoints under one base URL: creating a run, reading its status,
 * paging its rows, starting and polling exports, cancelling a run or export, and downloading
 * export bytes. Each call sends one request through the injected client and turns the outcome into
 * a Result. A 2xx body is decoded as an ApiResponse envelope whose data becomes Success, while a
 * failed envelope or any non-2xx status becomes Error. Non-2xx responses are rethrown as
 * ClientRequestException, so a single catch branch reads the error JSON for message, errorCode,
 * temporaryToken and activeSessions, or falls back to a per-status message. Each public call
 * rethrows coroutine cancellation from its outer catch before the generic handlers.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ReportExport
import com.welsalia.rensaren.data.model.ReportExportRequest
import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportIdentifier
import com.welsalia.rensaren.data.model.ReportPage
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.data.model.applicable
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The client is passed in, so the caller owns its lifetime.
 * Requests go to "$base/$id", so base is expected without a trailing slash.
 */
class ReportsApi(
    private val client: HttpClient,
    // Endpoint for business report runs
    private val base: String = "${Constants.API_V1}/business/reports/runs",
) {
    /**
     * Posts the applicable filters to the reports endpoint and returns the
     * identifier of the created report.
     */
    suspend fun create(filters: ReportFilters): Result<ReportIdentifier> {
        // The run is created by posting to the base URL itself, with no id segment.
        val url = base

        return try {
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(filters.applicable())
            }

            // Only 2xx statuses are decoded as a success envelope. Every other status, 5xx
            // included, is read as text and rethrown below, so the ClientRequestException branch
            // handles it with its real status code.
            if (response.status.value in 200..299) {
                val text = response.bodyAsText()
                // The whole body is decoded as ApiResponse<ReportIdentifier>. A body that does not
                // match the envelope throws a serialization exception, which is not an
                // IOException, so it lands in the generic branch and yields the unexpected-error
                // message.
                val parsed = appJson.decodeFromString(
                    ApiResponse.serializer(ReportIdentifier.serializer()),
                    text,
                )
                // The envelope's isSuccess, not the HTTP status, decides the result, so a 200
                // carrying a failed envelope still returns Error, with only message and errorCode
                // set.
                if (parsed.isSuccess) {
                    // A success envelope without data falls back to Unit
                    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                    Result.Success(parsed.data ?: (Unit as ReportIdentifier))
                } else {
                    // A blank server message is replaced by the generic text, and errorCode is
                    // passed through exactly as sent.
                    Result.Error(
                        message = parsed.message.ifBlank { "Something went wrong" },
                        errorCode = parsed.errorCode,
                    )
                }
            } else {
                // Reading the body can itself fail. An empty string is used then so the exception
                // can still be built, and handleApiException will try reading the response again.
                val errorBody = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // Ktor places this text in the exception message after Text: and a quote, which is
                // where handleApiException looks for it first.
                throw ClientRequestException(response, errorBody)
            }
        } catch (e: CancellationException) {
            // Caught before the generic branch so cancellation of the calling coroutine propagates
            // instead of becoming an Error. On the JVM this is the same type coroutines throw.
            throw e
        } catch (e: ClientRequestException) {
            handleApiException(e)
        } catch (e: ServerResponseException) {
            // Reported with a fixed code of 500 rather than the actual status of the response.
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500,
            )
        } catch (e: Exception) {
            // Logged with the ApiClient tag before mapping. The ClientRequestException and
            // ServerResponseException branches above do not log.
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout types are tested before IOException, because SocketTimeoutException is
            // an IOException and would otherwise receive the generic network message.
            val errorMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException,
                -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Only a message is passed here, unlike the status-based errors, which also carry the
            // HTTP code.
            Result.Error(message = errorMessage)
        }
    }
    /**
     * Builds an Error from a non-2xx response. The status always becomes code, and the other
     * fields come from the error JSON when it parses; for example, 404 with {"message":"Run
     * gone","errorCode":"NOT_FOUND"} gives message Run gone, code 404, errorCode NOT_FOUND.
     */
    private suspend fun handleApiException(e: ClientRequestException): Result.Error {
        // These defaults survive when the JSON parses but lacks a field, so a parsed body without
        // a message still yields Request failed.
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        try {
            // Cutting after the first Text: and quote, and before the last quote, leaves exactly
            // the body text that create put into the exception. An empty body leaves an empty
            // string, and the response body is then read instead.
            val jsonStr = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()

            // A body that is not a JSON object, such as plain text, HTML or an array, throws here
            // and switches to the status-based message below, so no errorCode is reported.
            val errorJson = appJson.decodeFromString<JsonObject>(jsonStr)
            // The safe cast ignores objects and arrays. A JSON null is a primitive whose content
            // is the text null, so it becomes that string rather than keeping the default.
            message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

            // temporaryToken and activeSessions are only looked for inside a data object. If data
            // is missing or is not an object, both stay null.
            val dataObj = errorJson["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (dataObj?.get("activeSessions")?.let { sessionsArray ->
                if (sessionsArray is JsonArray) {
                    // Every element must match ActiveSession. A malformed element throws, and the
                    // catch then overwrites the already parsed message with the status text, while
                    // errorCode and temporaryToken keep their parsed values.
                    appJson.decodeFromJsonElement<List<ActiveSession>>(sessionsArray)
                } else null
            })
        } catch (ex: Exception) {
            // Fallback if we can't parse the error body
            message = when (e.response.status.value) {
                // For example, a 401 whose body is an HTML page gives the credentials message with
                // code 401, and a 422 with an unparsable body gives Request failed with status
                // 422.
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        // code is the real status here, unlike the ServerResponseException branch, which always
        // reports 500.
        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions,
        )
    }

    /** Fetch the current state of one report run. */
    suspend fun status(id: String): Result<ReportRun> {
        return try {
            // The run id is inserted into the path as given, with the base URL before it.
            val response = client.get("$base/$id")
            // Uses the same split as create: a 2xx response goes to parseReport, and every other
            // status is rethrown with its body text for clientError.
            when (response.status.value) {
                in 200..299 -> parseReport(response.bodyAsText())
                else -> throw ClientRequestException(response, response.errorText())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // clientError returns an Error built from the status and the error body, with the same
            // fields and fallbacks as handleApiException.
            clientError(e)
        } catch (e: ServerResponseException) {
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // friendlyMessage keeps the timeout-before-IOException order used by the inline
            // mappings in the other calls.
            Result.Error(message = friendlyMessage(e))
        }
    }

    /**
     * Supplies the error body carried into ClientRequestException. A failed read gives an empty
     * string, which makes clientError read the body again.
     */
    private suspend fun HttpResponse.errorText(): String =
        try {
            bodyAsText()
        } catch (_: Exception) {
            ""
        }

    /**
     * Decodes the ApiResponse<ReportRun> envelope. Decoding errors are not caught here and
     * propagate to the generic branch of status.
     */
    private fun parseReport(text: String): Result<ReportRun> {
        val parsed = appJson
            .decodeFromString(ApiResponse.serializer(ReportRun.serializer()), text)
        // isSuccess decides between Success and Error. A failed envelope keeps its errorCode but
        // gets no HTTP code.
        return if (parsed.isSuccess) Result.Success(parsed.data ?: Unit as ReportRun)
        else Result.Error(
            message = parsed.message.ifBlank { "Something went wrong" },
            errorCode = parsed.errorCode
        )
    }

    /**
     * Same parsing as handleApiException, typed for ReportRun. Every path returns an Error, so
     * this Result<ReportRun> is never a Success.
     */
    private suspend fun clientError(e: ClientRequestException): Result<ReportRun> {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // Prefer the body text carried in the exception message, else read the response body.
            val text = e.message.orEmpty().substringAfter("Text: \"")
                .substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
            // Uses the explicit JsonObject serializer. A failure here, or in any later field,
            // leads to the status-based message.
            val json = appJson.decodeFromString(JsonObject.serializer(), text)
            message = json["message"]?.primitiveContent() ?: message
            errorCode = json["errorCode"]?.primitiveContent()
            val dataObj = json["data"] as? JsonObject
            temporaryToken = dataObj?.get("temporaryToken")?.primitiveContent()
            // A non-array activeSessions value leaves the list null instead of raising a parse
            // error.
            activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
            }
        } catch (_: Exception) {
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    }

    /**
     * Returns the text of a primitive, including the string null for a JSON null, and returns null
     * for objects and arrays.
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

    // Fetches one page of report rows and turns the response, or any failure in it, into a Result.
    suspend fun rows(
        id: String,
        page: Int,
        sort: String,
        direction: String
    ): Result<ReportPage> = try {
        // For example, page 2, sort createdAt and direction desc request $base/$id/rows with
        // page=2, sort=createdAt and direction=desc as query parameters. sort and direction are
        // sent as given.
        val response = client.get("$base/$id/rows") {
            parameter("page", page)
            parameter("sort", sort)
            parameter("direction", direction)
        }
        if (response.status.value in 200..299) {
            val body = response.bodyAsText()
            val parsed = appJson.decodeFromString(ApiResponse.serializer(ReportPage.serializer()), body)
            // The envelope's isSuccess decides the result. The Error here carries only message and
            // errorCode, with no HTTP code.
            if (parsed.isSuccess) Result.Success(parsed.data ?: Unit as ReportPage)
            else Result.Error(parsed.message.ifBlank { "Something went wrong" }, errorCode = parsed.errorCode)
        } else {
            // Non-2xx answers are rethrown as client errors so the handler below reads their body
            val responseText = try {
                response.bodyAsText()
            } catch (readError: Exception) {
                ""
            }
            // The body text read above goes into the exception message, where the handler below
            // extracts it first.
            throw ClientRequestException(response, responseText)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // An inline copy of the error-body parsing in handleApiException, producing the Error for
        // ReportPage.
        var msg = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // takeIf with the Elvis operator behaves like ifEmpty in clientError: an empty
            // extraction falls back to reading the response body.
            val errorBody = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            val errJson = appJson.decodeFromString(JsonObject.serializer(), errorBody)
            msg = (errJson["message"] as? JsonPrimitive)?.content ?: msg
            errorCode = (errJson["errorCode"] as? JsonPrimitive)?.content
            val dataObj = errJson["data"] as? JsonObject
            temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = dataObj?.get("activeSessions")?.let {
                // A non-array activeSessions value is treated as absent, not as a parse error.
                if (it is JsonArray) appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                else null
            }
        } catch (parseError: Exception) {
            // Like the other handlers, any parse failure replaces only the message. errorCode and
            // the token keep whatever was parsed before the failure.
            msg = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        // Positional arguments follow the order message, code, errorCode, temporaryToken,
        // activeSessions, which matches the named calls elsewhere.
        Result.Error(msg, e.response.status.value, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        // Only failures outside the status handling reach this branch and are logged; the mapping
        // that follows is the same as in friendlyMessage.
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        val msg = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException ->
                "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(msg)
    }

    suspend fun export(id: String, format: String): Result<ReportExport> {
        // Posts a ReportExportRequest carrying the format to $base/$id/exports. The type parameter
        // of safeApiCall comes from the declared return type, so the body is decoded as
        // ApiResponse<ReportExport>.
        return safeApiCall { client.post("$base/$id/exports") { contentType(ContentType.Application.Json); setBody(ReportExportRequest(format)) } }
    }

    /**
     * Inline and reified so the envelope serializer for T is resolved at each call site. Because
     * block is inlined, it can call suspending client functions even though its type is not
     * suspend.
     */
    private suspend inline fun <reified T> safeApiCall(block: () -> HttpResponse): Result<T> {
        return try {
            val response = block()
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                // The reified T selects the serializer. A body that does not match throws and ends
                // in the unexpected-error message.
                val apiResponse = appJson.decodeFromString<ApiResponse<T>>(body)

                if (apiResponse.isSuccess) {
                    @Suppress("UNCHECKED_CAST")
                    apiResponse.data?.let { Result.Success(it) }
                        ?: Result.Success(Unit) as Result<T>
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                val responseBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                // Non-2xx statuses are rethrown with their body text, as in the other calls.
                throw ClientRequestException(response, responseBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Use the body text embedded in the exception message, falling back to
                // reading the response body held by the exception.
                val bodyText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }

                // Parses the same fields, with the same fallbacks, as handleApiException.
                val errorJson = appJson.decodeFromString<JsonObject>(bodyText)

                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

                val dataObj = errorJson["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (ex: Exception) {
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
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // The fully qualified names refer to the same classes imported at the top, so this
            // mapping matches friendlyMessage.
            io.github.aakira.napier.Napier.e("API Error: ${e.message}", e, "ApiClient")
            val message = when {
                e is io.ktor.client.network.sockets.ConnectTimeoutException ||
                        e is java.net.SocketTimeoutException ||
                        e is io.ktor.client.plugins.HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is java.io.IOException -> "Network error. Please check your connection."
                e is java.util.concurrent.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

    /**
     * Fetches the status of a report export job and maps the HTTP outcome, or any
     * failure, into a [Result].
     */
    suspend fun exportStatus(id: String, workId: String): Result<ReportExport> {
        return try {
            // workId selects one export job under the run. Both ids are placed in the path as
            // given.
            val response = client.get("$base/$id/exports/$workId")
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ReportExport.serializer()),
                    responseText
                )
                if (apiResponse.isSuccess) {
                    // A failed envelope goes to the else branch, which carries message and
                    // errorCode only.
                    val data = apiResponse.data
                    if (data != null) Result.Success(data) else Result.Success(Unit as ReportExport)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // Non-2xx responses go through the client-error handling below
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // The exception carries the body text for clientErrorResult to parse.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // clientErrorResult builds the Error from the status and the error body.
            clientErrorResult(e)
        } catch (e: ServerResponseException) {
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = friendlyMessage)
        }
    }

    /**
     * Extract error message from ClientRequestException.
     * The response body is expected to be JSON like:
     * { "message": "Error message here", "errorCode": "ERROR_CODE" }
     */
    private suspend fun clientErrorResult(e: ClientRequestException): Result<ReportExport> {
        // The status is read once for the fallback message. The returned code and the else text
        // read the same value from the response again.
        val status = e.response.status.value
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        try {
            // Try to extract the response body from the exception message
            // Ktor includes response body in the exception message in format: "Client request(...) invalid: 400 Bad Request. Text: \"{...}\""
            // Falls back to reading the response body when nothing is left
            val json = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()

            val errorBody = appJson.decodeFromString(JsonObject.serializer(), json)

            // Extract message from response
            errorBody["message"]?.let {
                // Each value is assigned only when it is a primitive, so a non-primitive message
                // or errorCode leaves the defaults, as the safe casts do in the other parsers.
                if (it is JsonPrimitive) {
                    message = it.content
                }
            }

            // Extract errorCode from response
            errorBody["errorCode"]?.let {
                if (it is JsonPrimitive) {
                    errorCode = it.content
                }
            }

            // Optional data block: temporaryToken and activeSessions; missing → null
            val data = errorBody["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            // Each element must decode as ActiveSession, otherwise the status-based message
            // replaces the parsed one.
            activeSessions = (data?.get("activeSessions") as? JsonArray)
                ?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }

        } catch (ex: Exception) {
            // If parsing fails, use status-based message
            message = when (status) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }

        return Result.Error(
            message = message,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    }

    /**
     * Same flow as safeApiCall, but block is a crossinline suspend lambda, and a success envelope
     * without data is handled differently.
     */
    private suspend inline fun <reified T> safeRequest(
        crossinline block: suspend () -> HttpResponse
    ): Result<T> {
        return try {
            val response: HttpResponse = block()

            if (response.status.value in 200..299) {
                val bodyText = response.bodyAsText()

                val apiResponse =
                    appJson.decodeFromString<ApiResponse<T>>(bodyText)

                if (apiResponse.isSuccess) {
                    val data = apiResponse.data
                    // With data null, the reified check passes when T is a Map type, so cancel
                    // receives an empty map as Success.
                    if (data != null) {
                        Result.Success(data)
                    } else {
                        // No data in the response: report success with an empty map, or Unit
                        @Suppress("UNCHECKED_CAST")
                        Result.Success(emptyMap<Any, Any>() as? T ?: Unit as T)
                    }
                } else {
                    // takeIf with Elvis gives the same blank-message fallback as ifBlank
                    // elsewhere.
                    Result.Error(
                        message = apiResponse.message.takeIf { it.isNotBlank() }
                            ?: "Something went wrong",
                        errorCode = apiResponse.errorCode
                    )
                }

            } else {

                val text = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }

                throw ClientRequestException(response, text)
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // For API errors (401, 403, 404, etc.), try to parse the error message from response body
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var token: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Try to extract JSON from error message first (Ktor includes body text in message)
                val bodyText = e.message.let { msg ->
                    // Ktor error messages often contain "Text: {\"message\":\"...\"}\""
                    val textMatch = msg.substringAfter("Text: \"").substringBeforeLast("\"")
                    // An empty extraction means the response body is read again before parsing.
                    if (textMatch.isNotEmpty()) textMatch else e.response.bodyAsText()
                }

                // Parse the body as a JSON object
                val jsonObj = appJson.decodeFromString<JsonObject>(bodyText)
                // A non-primitive or missing message keeps Request failed; a JSON null becomes the
                // text null.
                errorMessage = (jsonObj["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObj["errorCode"] as? JsonPrimitive)?.content
                val dataObj = jsonObj["data"] as? JsonObject
                // Token is read from data.temporaryToken; it stays null when the API does not provide one
                token = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val activeSessionsJson =
                    dataObj?.get("activeSessions") as? JsonArray

                activeSessions = activeSessionsJson?.let {
                    appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        it
                    )
                }
            } catch (parseException: Exception) {
                // If parsing fails, use status code based message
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
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = token,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // The code is fixed at 500, as in the other calls.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Log the actual error for debugging
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            val message = when (e) {
                is HttpRequestTimeoutException,
                is SocketTimeoutException,
                is ConnectTimeoutException -> {
                    "Request timed out. Please check your internet connection."
                }

                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            Result.Error(message)
        }
    }


    /**
     * Sends DELETE to the run, or to one of its exports when workId is given. Id r1 alone targets
     * $base/r1, and with workId w7 it targets $base/r1/exports/w7. The map is the envelope's data,
     * or an empty map when data is absent.
     */
    suspend fun cancel(id: String, workId: String? = null): Result<Map<String, Boolean>> =
        safeRequest {
            client.request("$base/$id${workId?.let { "/exports/$it" } ?: ""}") {
                method = HttpMethod.Delete
            }
        }

    // ---- Exports ---------------------------------------------------------

    /** Download an export's bytes. */
    suspend fun download(id: String, export: ReportExport): Result<ByteArray> {
        return try {
            // The export's own id selects the download path, so no separate workId is needed.
            val url = "$base/$id/exports/${export.id}/download"
            val response = client.get(url) {
                // Raises the request timeout to 180,000 ms, which is three minutes, for this call
                // only. Other calls keep the client's configured timeout.
                timeout { requestTimeoutMillis = 180_000L }
            }
            // Non-2xx responses are returned directly rather than rethrown, so the error JSON is
            // never read, and no errorCode or session data is attached.
            if (response.status.value !in 200..299) {
                return Result.Error(
                    when (response.status.value) {
                        // For example, a 410 gives the expired-report message with code 410, and a
                        // 500 gives Unable to download report (500). Please retry. with code 500.
                        401 -> "Session expired. Please log in again."
                        410 -> "Report expired. Generate a new preview."
                        else -> "Unable to download report (${response.status.value}). Please retry."
                    },
                    response.status.value
                )
            }
            // The whole response body is read into memory as one byte array.
            Result.Success(response.body<ByteArray>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other failure, timeouts included, collapses to this one message with no code
            // and is not logged.
            Result.Error("Download failed. Check your connection and retry.")
        }
    }
}
