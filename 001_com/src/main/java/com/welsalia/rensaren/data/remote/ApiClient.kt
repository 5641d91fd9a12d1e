/*
 * Builds a Ktor HTTP client tied to the session stored when it is created, and wraps requests so
 * their responses become Result values. createHttpClient takes the business id and token once,
 * adds them as default headers, and its validator refreshes access on 403 or expires the session
 * on 401. It does either only while the stored session still matches that snapshot. safeApiCall
 * decodes the ApiResponse envelope on 2xx and turns every other outcome into Result.Error with a
 * user message. safePagedApiCall reuses it and also captures pagination meta from the same body.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.PageData
import com.welsalia.rensaren.data.model.PaginationMeta
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SessionManager
import com.welsalia.rensaren.util.SharedPrefs

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shared by the client's content negotiation and the manual decoding below, so both parse bodies
 * the same way: extra keys are ignored, and input values that don't fit, such as a null for a
 * non-nullable field with a default, fall back to that default.
 */
val appJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}

fun createHttpClient(
    sharedPrefs: SharedPrefs,
    sessionManager: SessionManager,
    businessContext: BusinessContext
): HttpClient {
    // The snapshot is taken once, with userId used when no businessId is stored. Later changes to
    // prefs do not change this client's headers, so a new client is needed after login or a
    // business switch.
    val sessionBusinessId = sharedPrefs.businessId ?: sharedPrefs.userId
    val sessionToken = sharedPrefs.token
    return HttpClient {
        install(WebSockets)

        install(ContentNegotiation) {
            json(appJson)
        }

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    Napier.d(message, tag = "HttpClient")
                }
            }
            // With level NONE the Napier logger receives nothing; raising the level sends Ktor's
            // log lines to Napier under the HttpClient tag.
            level = LogLevel.NONE
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }

        defaultRequest {
            url(Constants.API_V1)
            // Checking the header first lets a header set on an individual request win over the
            // snapshot value.
            if (sessionBusinessId != null && !headers.contains("X-Business-Id")) {
                headers.append("X-Business-Id", sessionBusinessId)
            }
            if (sessionToken != null && !headers.contains(HttpHeaders.Authorization)) {
                headers.append(HttpHeaders.Authorization, "Bearer $sessionToken")
            }
        }

        // Only react to responses that belong to the session this client was built for
        HttpResponseValidator {
            // Both branches compare the current prefs with the snapshot, so a late response from
            // an older client, after logout or a business switch, cannot refresh access or expire
            // the new session. A 403 from a path ending in /auth/profile never asks for an access
            // refresh.
            validateResponse { response ->
                if (
                    response.status == HttpStatusCode.Forbidden &&
                    !response.request.url.encodedPath.endsWith("/auth/profile") &&
                    sharedPrefs.token == sessionToken &&
                    (sharedPrefs.businessId ?: sharedPrefs.userId) == sessionBusinessId
                ) {
                    businessContext.requestAccessRefresh()
                }
                if (
                    response.status == HttpStatusCode.Unauthorized &&
                    sharedPrefs.isLoggedIn &&
                    sharedPrefs.token == sessionToken
                ) {
                    // A 401 expires the session only when the user is still logged in, the token
                    // is unchanged and the business id resolves to the same value.
                    val currentBusinessId = sharedPrefs.businessId ?: sharedPrefs.userId
                    if (currentBusinessId == sessionBusinessId) {
                        sessionManager.expireSession()
                    }
                }
            }
        }
    }
}

/**
 * Reified T lets the generic envelope be decoded at the call site. For example, a 200 with
 * isSuccess false and a blank message gives Error("Something went wrong") with the envelope's
 * errorCode.
 */
suspend inline fun <reified T> safeApiCall(crossinline block: suspend () -> HttpResponse): Result<T> {
    return try {
        val response = block()
        if (response.status.value in 200..299) {
            val bodyText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<T>>(bodyText)
            if (apiResponse.isSuccess) {
                if (apiResponse.data != null) {
                    Result.Success(apiResponse.data)
                } else {
                    // Success with no data
                    @Suppress("UNCHECKED_CAST")
                    Result.Success(Unit) as Result<T>
                }
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } else {
            // Any non-2xx, 5xx included, is rethrown as ClientRequestException so the handler
            // below parses it. A 503 therefore keeps code 503 and the server's message. If the
            // body can't be read, the message text is empty.
            val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw ClientRequestException(response, errorText)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // The exception message embeds the body as Text: "…"; the text between the first
            // marker and the last quote is used. For example, Text: "{"message":"Bad"}" yields
            // {"message":"Bad"}. If nothing is left, the body is read again.
            val errorText = e.message.orEmpty()
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            val errorResponse = appJson.decodeFromString<JsonObject>(errorText)
            message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
            // temporaryToken and activeSessions are read only from a nested data object and stay
            // null when it or the keys are absent.
            val data = errorResponse["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (data?.get("activeSessions") as? JsonArray)?.let {
                appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
            }
        } catch (parseEx: Exception) {
            // A parse failure replaces only the message, keyed by status: 404 gives "Resource not
            // found.", and 418 gives "Request failed with status 418". Fields parsed before the
            // failure keep their values.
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
        // Always reports code 500, whatever the actual status was.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // Timeouts are tested before IOException because both timeout types shown here are
        // IOException subclasses and would otherwise get the generic network message.
        val message = when {
            e is ConnectTimeoutException ||
                    e is SocketTimeoutException ||
                    e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            e is IOException -> "Network error. Please check your connection."
            e is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(message)
    }
}

suspend inline fun <reified T> safePagedApiCall(crossinline block: suspend () -> HttpResponse): Result<PageData<T>> {
    // Pagination meta is read from the successful body before the regular decoding
    var meta: PaginationMeta? = null
    // The block decodes a 2xx body once to capture meta, and safeApiCall then decodes it again for
    // the list. A decoding failure inside the block is caught by safeApiCall and becomes an Error.
    // Meta stays null on non-2xx responses or when the body has none.
    return when (val result = safeApiCall<List<T>> {
        val response = block()
        if (response.status.value in 200..299) {
            val bodyText = response.bodyAsText()
            val parsed = appJson.decodeFromString<ApiResponse<List<T>>>(bodyText)
            meta = parsed.meta
        }
        response
    }) {
        is Result.Success -> Result.Success(PageData(result.data, meta))
        is Result.Error -> result
        else -> Result.Loading
    }
}
